/*
 * Fills a grid with square image cells, one for each drawable name in the list. The cell whose
 * name matched the initial selection gets a white backdrop. getView builds a sized cell only when
 * no recycled view is offered, then sets the image and the highlight again on every call.
 */
package com.garlevan.callbreak;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.garlevan.callbreak.gameplay.GameView;

import java.util.List;

class ImageGridAdapter extends BaseAdapter {
	private Context context;
	private int selectedIndex;
	private List<String> items;

	public ImageGridAdapter(Context context, List<String> items, String selectedItem) {
		this.context = context;
		this.items = items;
		// indexOf gives the first match, or -1 when the name is absent, and then no cell is
		// highlighted. Nothing in this class changes the index later.
		this.selectedIndex = items.indexOf(selectedItem);
	}

	@Override
	public int getCount() {
		return items.size();
	}

	@Override
	public Object getItem(int position) {
		return null;
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}


	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
        int sideLength;

		ImageView imageView;
		if (convertView == null) {
			imageView = new ImageView(context);
            float scale = GameView.getGameHolder().layout.scale;
			// Side and padding scale with the game layout: scale 1.5 gives 105-pixel cells with
			// 9-pixel padding.
			sideLength = (int) (70 * scale);
			imageView.setLayoutParams(new AbsListView.LayoutParams(sideLength, sideLength));
			imageView.setScaleType(ImageView.ScaleType.FIT_XY);
			imageView.setPadding((int) (6*scale), (int) (6*scale), (int) (6*scale), (int) (6*scale));
		} else {
			imageView = (ImageView) convertView;
		}
		imageView.setBackgroundColor(position == selectedIndex  ? Color.WHITE : Color.TRANSPARENT);
		imageView.setImageResource(context.getResources().getIdentifier(items.get(position), "drawable", context.getPackageName()));
		return imageView;
	}
}
