/*
 * Backs a list whose rows show an icon beside a text, pairing the text list with the list of
 * drawable resource ids by position. Each row is a LinearLayout built in code when no view is
 * handed back for reuse. The icon and text views are found through the tags "imgIcon" and
 * "txtMsg". The icon list must hold at least as many entries as the text list, since both are read
 * at the same position.
 */
package jp.fenritor.ussy.dialog;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.BitmapFactory;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.List;

/**
 * ListView複数列（アイコン＋テキスト）のカスタムAdapter
 */
public class IconListArrayAdapter extends ArrayAdapter<String>
{
	private final List<String> textList;
	private final List<Integer> iconList;
	
	/**
	 * コンストラクタ
	 * @param context
	 * @param textList
	 * @param iconList
	 */
	public IconListArrayAdapter( Context context, List<String> textList, List<Integer> iconList )
	{
		super(context, -1, textList );
		this.textList = textList;
		this.iconList = iconList;
	}
	
	@Override
	public View getView( int position, View convertView, ViewGroup parent )
	{
		Context context = getContext();
		if (convertView == null)
		{
			// LayoutInflaterを利用せず、すべてプログラムで生成
			LinearLayout layout = new LinearLayout( context );
			convertView = layout;
			layout.setPadding( 5, 5, 5, 5 );
			
			ImageView imgIcon = new ImageView( context );
			imgIcon.setPadding( 10, 10, 10, 10 );
			imgIcon.setTag( "imgIcon" );
			
			TextView textView;
			
			// テキストを描画するTextView
			textView = new TextView( context );
			textView.setTag( "txtMsg" );
			textView.setPadding( 10, 10, 10, 10 );
			
			LinearLayout.LayoutParams		layoutParam;
			
			layoutParam 	= new LinearLayout.LayoutParams( LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT ); 
			layoutParam.gravity	= Gravity.CENTER_VERTICAL;
			textView.setLayoutParams( layoutParam );
			layout.addView( imgIcon );
			layout.addView( textView );
		}
		
		ImageView imageView;
		imageView = (ImageView)convertView.findViewWithTag( "imgIcon" );
		
		Resources resource = context.getResources();
		// The bitmap is decoded from its resource id on every bind, recycled rows included, so the
		// icon always matches the current position.
		imageView.setImageBitmap( BitmapFactory.decodeResource( resource, iconList.get(position) ) );
		
		TextView textView;
		textView = (TextView)convertView.findViewWithTag( "txtMsg" );
		textView.setText( textList.get(position) );
		return convertView;
	}

}
