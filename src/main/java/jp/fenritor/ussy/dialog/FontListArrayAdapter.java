/*
 * Shows a list of fonts in which each row draws a sample string in its font above the font's name,
 * and the final row stands for an "other" choice. Rows are built in code the first time they are
 * needed. When a row is reused, its two text views are found again through the tags "txtMsg" and
 * "txtInfo", so the tags used at creation must match the ones used for lookup. The name list and
 * the typeface list are read in parallel by position, except that the last name is never looked up
 * in the typeface list.
 */
package jp.fenritor.ussy.dialog;

import android.content.Context;
import android.graphics.Typeface;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.List;

import jp.fenritor.ussy.utsuserundesu.R;

public class FontListArrayAdapter extends ArrayAdapter<String>
{
	private final List<String>			_fontNames;
	private final List<Typeface>		_typefaces;
	private final Context				_parent;
	
	/**
	 * コンストラクタ
	 * @param context　親コンテキスト
	 * @param fontNames　フォント名リスト（表示用）
	 * @param typefaces　フォントリスト（サンプル表示用）
	 */
	public FontListArrayAdapter(Context context, List<String> fontNames, List<Typeface> typefaces)
	{
		// The names become the base class's items, which gives the row count; the -1 resource id
		// goes unread by getView because rows are built in code.
		super( context, -1, fontNames );
		_fontNames		= fontNames;
		_typefaces		= typefaces;
		_parent			= context;
	}
	
	/*
	 *	@see android.widget.ArrayAdapter#getView(int, android.view.View, android.view.ViewGroup)
	 */
	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		if (convertView == null)
		{
			// LayoutInflaterを利用せず、すべてプログラムで生成
			LinearLayout layout = new LinearLayout( this._parent );
			convertView = layout;
			layout.setPadding( 5, 5, 5, 5 );
			layout.setOrientation( LinearLayout.VERTICAL );
			
			TextView textView;
			
			// フォントサンプルを描画するTextView
			textView = new TextView( _parent );
			textView.setTag( "txtMsg" );
			textView.setTextSize( 20 );
			textView.setPadding( 50, 10, 50, 5 );
			
			TextView infoView;
			
			// フォント名をそのまま描画するTextView
			infoView = new TextView( _parent );
			infoView.setTag( "txtInfo" );
			infoView.setTextSize( 10 );
			infoView.setPadding( 50, 5, 50, 10 );
			
			ImageButton imgButton;
			
			LinearLayout.LayoutParams		layoutParam;

			layoutParam 	= new LinearLayout.LayoutParams( LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT ); 
			layoutParam.gravity	= Gravity.CENTER_VERTICAL;
			textView.setLayoutParams( layoutParam );

			imgButton		= new ImageButton( _parent );
			imgButton.setImageResource( R.drawable.btn_setup );

			layout.addView( textView );
			layout.addView( infoView );
		}
		
		TextView textView;
		textView = (TextView)convertView.findViewWithTag( "txtMsg" );
		TextView infoView;
		infoView = (TextView)convertView.findViewWithTag( "txtInfo" );
		
		// With four names, positions 0 to 2 draw the sample in typefaces 0 to 2 and position 3
		// becomes the "other" row, so the typeface list needs at least one entry fewer than the
		// name list.
		if( _fontNames.size()-1 == position )
		{
			// 最後の一個は「その他」の項目
			textView.setText( R.string.font_other );
			// The typeface is reset here because a recycled row may still carry the sample font of
			// another position.
			textView.setTypeface( Typeface.create( Typeface.DEFAULT, 0 ) );
			infoView.setText( R.string.font_other_sub );
		}
		else
		{
			textView.setText( R.string.font_sample );
			textView.setTypeface( this._typefaces.get( position ) );
			infoView.setText(_fontNames.get( position ) );
		}
		return convertView;
	}
}
