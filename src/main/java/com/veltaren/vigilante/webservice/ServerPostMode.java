package com.veltaren.vigilante.webservice;

public enum ServerPostMode {
	CREATE, //Cria um novo objeto no servidor
	UPDATE; //Atualiza um objeto existente no servidor
}
