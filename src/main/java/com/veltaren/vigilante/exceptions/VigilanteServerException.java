/*
 * Checked exception for two server refusals, an incompatible app version and maintenance;
 * getMessage returns a message built from the type code and a complementary string.
 */
package com.veltaren.vigilante.exceptions;

public class VigilanteServerException extends Exception {

	private static final long serialVersionUID = 8261568028623745242L;

	public static final int VERSION_EXCEPTION = 1;
	public static final int MAINTENANCE_EXCEPTION = 2;

	private String mComplemento = "";
	private String mErrorMessage = "";
	private int mTipo = 0;

	public VigilanteServerException(int tipo, String complemento) {

		super("");

		// A type code other than the two constants leaves the message empty, though the code and
		// complement are still stored; for example, tipo 2 with "teste" gives "Servidor em
		// manutencao: teste".
		switch (tipo) {
		case VERSION_EXCEPTION:
			mErrorMessage = "Versao incompativel. Minima requerida: "
					+ complemento;
			break;

		case MAINTENANCE_EXCEPTION:
			mErrorMessage = "Servidor em manutencao: " + complemento;
			break;

		}

		mTipo = tipo;
		mComplemento = complemento;
	}

	@Override
	public String getMessage() {
		return mErrorMessage;
	}

	public String getComplemento() {
		return mComplemento;
	}

	public int getTipo() {
		return mTipo;
	}

}
