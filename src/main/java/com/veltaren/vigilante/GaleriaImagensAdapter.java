/*
 * Feeds a pager five tutorial drawables, one per page. instantiateItem builds a new ImageView for
 * each page and adds it to the container, and destroyItem removes it again. The view itself is the
 * page key, which isViewFromObject checks by identity.
 */
package com.veltaren.vigilante;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

/**
 * Pages of the tutorial gallery, one image each.
 */
public class GaleriaImagensAdapter extends PagerAdapter {

	private static final int[] IMAGENS = {
		R.drawable.tutorial1,
		R.drawable.tutorial2,
		R.drawable.tutorial3,
		R.drawable.tutorial4,
		R.drawable.tutorial5
	};

	private Context mContext;

	public GaleriaImagensAdapter(Context context) {
		mContext = context;
	}

	@Override
	public int getCount() {
		return IMAGENS.length;
	}

	@Override
	public boolean isViewFromObject(View view, Object object) {
		// Identity is enough here because instantiateItem returns the ImageView itself as the key.
		return view == object;
	}

	@Override
	public Object instantiateItem(ViewGroup container, int position) {
		ImageView imagem = new ImageView(mContext);
		// The pager asks only for positions 0 to getCount() - 1, so position indexes IMAGENS
		// directly.
		imagem.setImageResource(IMAGENS[position]);
		container.addView(imagem);
		return imagem;
	}

	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		container.removeView((View) object);
	}
}
