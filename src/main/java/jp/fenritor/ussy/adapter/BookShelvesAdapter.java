/*
 * Shows BookShelvesData items as list rows inflated from the book_shelves_item layout, with each
 * row displaying the item's bitmap and title. The item's info text and selection flag are not
 * displayed here. The inflater is fetched once at construction and reused by every getView call.
 */
package jp.fenritor.ussy.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;

import jp.fenritor.ussy.utsuserundesu.R;

public class BookShelvesAdapter extends ArrayAdapter<BookShelvesData> {

	private final LayoutInflater _layoutInflater;
	// 独自のコンストラクタ
	public BookShelvesAdapter(Context context, int resource, List<BookShelvesData> items) {
		super(context, resource, items);
		
		_layoutInflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		final BookShelvesData item = this.getItem(position);
		final View view;
		// Inflate only when the list has no row to recycle; a recycled row keeps its child views,
		// and only its image and text are overwritten below.
		if (convertView == null) {
			view = _layoutInflater.inflate(R.layout.book_shelves_item, null);
		} else {
			view = convertView;
		}

		final ImageView imageView = (ImageView)view.findViewById(R.id.imageView);
		imageView.setImageBitmap(item.getImage());
		// タイトル
		final TextView textView = (TextView)view.findViewById(R.id.textView);
		textView.setText(item.getTitle());
		
		return view;
	}
	
}
