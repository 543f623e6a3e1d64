/*
 * A grid of contact icons built from a JSON array, where each entry has a "type" and a "url"
 * field. parseContactData makes one ImageView per entry, picks its icon by type and tags it with
 * its JSON object, and the shared adapter serves those views to the grid. A tap reads the tag back
 * and acts by type: social entries open the url, "tel" asks before calling, "sms" opens a message
 * to the number and "email" opens a mail chooser. The AudioCard passed in is paused before a call
 * starts.
 */
package com.cydanix.android.widget.show;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.cydanix.android.R;
import com.cydanix.android.func.Func;
import com.cydanix.android.widget.CustomGridView;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ContactCard extends RelativeLayout implements
		AdapterView.OnItemClickListener {

	private CustomGridView gridView;
	private ArrayList<ImageView> images;
	private BaseAdapter adapter;
	/**
	 * Kept from parseContactData so the call dialog can pause it; null means there is nothing to
	 * pause.
	 */
	private AudioCard audioCard = null;
	
	public ContactCard(Context context) {
		super(context);
		init();
	}

	public ContactCard(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public ContactCard(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}
	
	private void init(){
		LayoutInflater.from(getContext()).inflate(R.layout.widget_show_contactcard, this);
		gridView = (CustomGridView)findViewById(R.id.contactcard_show_gridview);
		images = new ArrayList<ImageView>();
		// getView returns the stored ImageView itself and ignores convertView, so each position
		// always shows the view built for its entry.
		adapter = new BaseAdapter() {
			
			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				return images.get(position);
			}
			
			@Override
			public long getItemId(int position) {
				return position;
			}
			
			@Override
			public Object getItem(int position) {
				return images.get(position);
			}
			
			@Override
			public int getCount() {
				return images.size();
			}
		};
		gridView.setAdapter(adapter);
		gridView.setOnItemClickListener(this);
	}
	
	/**
	 * Entries are appended, so calling this twice shows both sets of icons. A missing "type"
	 * throws JSONException out of this method.
	 */
	public void parseContactData(JSONArray data, AudioCard audioCard) throws JSONException{
		this.audioCard = audioCard;
		for(int i = 0;i < data.length();i++){
			JSONObject object = data.getJSONObject(i);
			images.add(parseImage(object));
		}
		adapter.notifyDataSetChanged();
	}
	
	private ImageView parseImage(JSONObject object) throws JSONException{
		ImageView image = new ImageView(getContext());
		image.setImageResource(getImageResource(object.getString("type")));
		// The JSON object rides on the view as its tag, so onItemClick needs no separate list of
		// entries.
		image.setTag(object);
		return image;
	}
	
	private int getImageResource(String type){
		// Any type not listed, including different letter case, gives resource id 0.
		return type.equals("weibo") ? R.drawable.contact_weibo :
			type.equals("douban") ? R.drawable.contact_douban :
			type.equals("taobao") ? R.drawable.contact_taobao :
			type.equals("tel") ? R.drawable.contact_tel :
			type.equals("renren") ? R.drawable.contact_renren :
			type.equals("weixin") ? R.drawable.contact_wechat :
			type.equals("sms") ? R.drawable.contact_sms :
			type.equals("email") ? R.drawable.contact_email :
			0;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// The grid's item views are the tagged ImageViews, so the tag is the entry's JSON object.
		final JSONObject object = (JSONObject)view.getTag();
		try {
			String type = object.getString("type");
			// These five types open their url in a viewer app; a type matching no branch does
			// nothing on tap.
			if(type.equals("weibo") || type.equals("douban") || type.equals("taobao") || type.equals("renren") || type.equals("weixin")){
				Intent intent = new Intent(Intent.ACTION_VIEW);
				intent.setData(Uri.parse(object.getString("url")));
				getContext().startActivity(intent);		
			}
			else if(type.equals("tel")){
				// The call is only placed after the user confirms in this dialog, which shows the
				// number from "url".
				new AlertDialog.Builder(getContext())
				.setMessage("是否呼叫“"+object.getString("url")+"”")
				.setCancelable(true)
				.setPositiveButton("呼叫", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// A playing clip is paused before the call.
						if(audioCard != null && audioCard.isPlaying())
							audioCard.toggle();
						Intent intent = new Intent(Intent.ACTION_CALL);
						try {
							intent.setData(Uri.parse("tel:"+object.getString("url")));
						} catch (JSONException e) {
							e.printStackTrace();
						}
						getContext().startActivity(intent);
					}
				})
				.setNegativeButton("取消", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				})
				.show();
			}
			else if(type.equals("sms")){
				Intent intent = new Intent(Intent.ACTION_SENDTO);
				intent.setData(Uri.parse("smsto:"+object.getString("url")));
				getContext().startActivity(intent);
			}
			else if(type.equals("email")){
				//调用系统api发送邮件
				Intent intent = new Intent(Intent.ACTION_SEND);
				intent.setType("message/rfc822");
				// message/rfc822 limits the chooser to apps that send mail, and the "url" field is
				// used as the recipient address.
				intent.putExtra(Intent.EXTRA_EMAIL,new String[] {  object.getString("url") });
				try {
					getContext().startActivity(Intent.createChooser(intent,"发送邮件"));
				} catch (ActivityNotFoundException ex) {
					ex.printStackTrace();
					// With no app able to send mail, the user gets a toast instead of an uncaught
					// exception.
					Func.toast(getContext(), "未找到相应应用程序");
				}
			}
		} catch (JSONException e) {
			// A missing "type" or "url" field ends up here, so the tap does nothing beyond the
			// stack trace.
			e.printStackTrace();
		}
	
	}
}
