/*
 * Binds MyListData items to rows inflated from the list_dialog_row layout, filling in the icon,
 * the title, the second-line text and the background. A row is reused when the list hands one
 * back. Every field is set again on each call, so no value from an earlier position survives.
 */
package jp.fenritor.ussy.dialog;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.List;

import jp.fenritor.ussy.utsuserundesu.R;

/**
 * リスト構造のカスタムAdapter
 */
public class MyListAdapter extends ArrayAdapter<MyListData>
{
	private final LayoutInflater _layoutInflater;
	
	/**
	 * コンストラクタ
	 * @param context
	 * @param resource
	 * @param objects
	 */
	public MyListAdapter( Context context, int resource, List<MyListData> objects )
	{
		// The resource id given here goes only to the base class; getView always inflates
		// list_dialog_row instead.
		super( context, resource, objects );
		
		// レイアウトからViewを生成するインフレータを取得
		this._layoutInflater = (LayoutInflater) context.getSystemService( Context.LAYOUT_INFLATER_SERVICE );
	}
	
	
	@Override
	public View getView( int position, View convertView, final ViewGroup parent )
	{
		// positionのデータを取得
		final MyListData data = getItem( position );

		// viewを取得（再利用できる場合はそのViewを、なければインフレートする）
		View view = convertView;
		if (view == null)
		{
			view = this._layoutInflater.inflate( R.layout.list_dialog_row, null );
		}
		
		// レイアウト上の部品を設定
		{
			ImageView img = null;
			img = (ImageView)view.findViewById( R.id.ldr_imgIcon );
			img.setImageBitmap( data.getImage()  );
		}
		{
			TextView txt = null;
			txt = (TextView)view.findViewById( R.id.ldr_textTitle );
			txt.setText( data.getTitle() );
		}
		{
			TextView txt = null;
			txt = (TextView)view.findViewById( R.id.ldr_textInfo1 );
			txt.setText( data.getInfo() );
		}

		{
			RelativeLayout layout = null;
			layout = (RelativeLayout)view.findViewById( R.id.ldr_layout );
			if( data.isSelected() )
			{
				layout.setBackgroundResource( R.drawable.se_bg_blue );
			}
			else
			{
				// Clearing the background is needed because a reused row may still carry the blue
				// background of a selected item.
				layout.setBackgroundResource( 0 );
			}
		}
		
		return view;
	}
}
