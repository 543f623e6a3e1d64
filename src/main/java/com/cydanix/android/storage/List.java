/*
 * Holds one static JSON document for the message being composed: a "list" array of cards
 * (background, picture, audio, video, map, text, weibo) and a "limits" array of access rules
 * (timeMachine, readOnce, question). init must run first, because every other method reads the
 * static field and dereferences it directly. Mutators append entries or replace them in place.
 * Readers count cards and pictures, or add up the sizes of files under the sended folder for
 * Card.id. JSONException is caught and printed, so getters fall back to 0 or null instead of
 * throwing.
 */
package com.cydanix.android.storage;

import android.os.Environment;

import com.cydanix.android.func.Func;
import com.cydanix.android.func.FuncJson;

import java.io.File;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 贴贴主控制文件，用于操作贴贴的卡片和功能需求，以及操作贴贴需要的变量
 */
public class List {


	/**
	 * 贴贴展现形式，包括背景和卡片等信息
	 */
	public static JSONObject list;

	/**
	 * Counts every entry in "list", including the background that init adds, so a freshly
	 * initialised document gives 1; a missing key gives 0.
	 */
	public static int getCardCount(){
		int length = 0;
		try {
			length = list.getJSONArray("list").length();
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return length;
	}

	/**
	 * Sums the on-disk size of every file this message will upload, all under
	 * /Cydanix/mailbox/sended/<Card.id>/. A missing file adds 0, because File.length() returns 0
	 * for it.
	 */
	public static long getTotalFileSize(){
		long totalFileSize = 0;
		try {
			for(int i=0;i<list.getJSONArray("list").length();i++){
				JSONObject card = list.getJSONArray("list").getJSONObject(i);
				// Picture cards keep an array of file names, so each name adds its size; audio,
				// video and path-type backgrounds keep a single name in content. For example, one
				// picture card holding files of 100 and 200 bytes plus a 50-byte audio file gives
				// 350.
				if(card.getString("type").equals("picture")){
					for(int j = 0;j<card.getJSONArray("content").length();j++){
						File file = new File(Environment.getExternalStorageDirectory()+"/Cydanix/mailbox/sended/"+Card.id+"/"+card.getJSONArray("content").getString(j));
						Func.log("计算图片文件大小"+file.getAbsolutePath());
						Func.log("文件大小："+file.length()+"bytes");
						totalFileSize+=file.length();
					}
				}else if(card.getString("type").equals("audio")){
					File file = new File(Environment.getExternalStorageDirectory()+"/Cydanix/mailbox/sended/"+Card.id+"/"+card.getString("content"));
					Func.log("计算音频文件大小"+file.getAbsolutePath());
					Func.log("文件大小："+file.length()+"bytes");
					totalFileSize+=file.length();
				}else if(card.getString("type").equals("video")){
					File file = new File(Environment.getExternalStorageDirectory()+"/Cydanix/mailbox/sended/"+Card.id+"/"+card.getString("content"));
					Func.log("计算视频文件大小"+file.getAbsolutePath());
					Func.log("文件大小："+file.length()+"bytes");
					totalFileSize+=file.length();
				}else if(card.getString("type").equals("background")){
					// Backgrounds of backgroundType "id", such as the one init creates, store an
					// id rather than a file name, so they add nothing.
					if(card.getString("backgroundType").equals("path")){
						File file = new File(Environment.getExternalStorageDirectory()+"/Cydanix/mailbox/sended/"+Card.id+"/"+card.getString("content"));
						Func.log("计算背景图片文件大小"+file.getAbsolutePath());
						Func.log("文件大小："+file.length()+"bytes");
						totalFileSize+=file.length();
					}
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		Func.log("待上传文件总大小："+totalFileSize+"bytes");
		return totalFileSize;
	}

	/**
	 * Counts images the same way getTotalFileSize picks files: every name in each picture card
	 * plus one for each path-type background. For example, a picture card with 3 names and one
	 * path background give 4.
	 */
	public static int getImgCount(){
		int length = 0;
		try {
			for(int i=0;i<list.getJSONArray("list").length();i++){
				if(list.getJSONArray("list").getJSONObject(i).getString("type").equals("picture")){
					length += list.getJSONArray("list").getJSONObject(i).getJSONArray("content").length();
				}else if(list.getJSONArray("list").getJSONObject(i).getString("type").equals("background")){
					if(list.getJSONArray("list").getJSONObject(i).getString("backgroundType").equals("path")){
						length++;
					}
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		Func.log("图片总数是" + length);
		return length;
	}

	/**
	 * id is a 0-based position in "list", not the card's own "id" field; an out-of-range position
	 * throws inside the try, and null is returned.
	 */
	public static JSONObject getCard(int id){
		JSONObject result = null;
		try {
			result = list.getJSONArray("list").getJSONObject(id);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return result;
	}

	/**
	 * Same as getCardCount, but over the "limits" array, which init creates empty.
	 */
	public static int getLimitCount(){
		int length = 0;
		try {
			length = list.getJSONArray("limits").length();
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return length;
	}

	/**
	 * Position is 0-based in "limits"; out of range returns null.
	 */
	public static JSONObject getLimit(int id){
		JSONObject result = null;
		try {
			result = list.getJSONArray("limits").getJSONObject(id);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return result;
	}

	/**
	 * Discards any earlier cards and limits; the starting background takes Conf.BACKGROUND_ID as
	 * it is at call time.
	 */
	public static void init(String id){
		list = new JSONObject();
		try {
			list.put("id", id);
			// The put calls inside these double-brace initializers can throw JSONException, which
			// leaves the creation expression and reaches the catch below.
			list.put("list",new JSONArray(){{
				put(new JSONObject(){{
					put("type", "background");
					put("backgroundType", "id");
					put("content", Conf.BACKGROUND_ID);
				}});
			}});
			list.put("limits", new JSONArray());
		} catch (JSONException e) {
			e.printStackTrace();
		}
		log();
	}

	/**
	 * 添加图片卡片,需要指定图片名字
	 * @param name 图片的名字
	 */
	public static void addPictureCard(final String name,final int id){
		try {
			// Always appends a new picture card holding exactly one name; a further picture goes
			// in through addPictureToExistCard.
			list.getJSONArray("list").put(new JSONObject(){{
				put("type","picture");
				put("id",id);
				put("content", new JSONArray(){{
					put(name);
				}});
			}});
		} catch (JSONException e) {
			e.printStackTrace();
		}
		log();
	}

	/**
	 * 向已存在的图片卡片中加入图片
	 * @param cardPosition 目标图片卡片的序号(从1开始计数)
	 * @param picname 图片的名字
	 */
	public static void addPictureToExistCard(final int cardPosition,final String picname){
		try {
			JSONArray array = list.getJSONArray("list");
			int index = 0;
			// cardPosition counts picture cards only, starting from 1. For example, in
			// [background, text, picture A, picture B], position 2 adds to B; if no card matches,
			// nothing changes.
			for(int i=0;i<array.length();i++){
				if(array.getJSONObject(i).getString("type").equals("picture")){
					index++;
					if(index==cardPosition){
						list.getJSONArray("list").getJSONObject(i).getJSONArray("content").put(picname);
					}
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		log();
	}

	/**
	 * 从已存在的图片卡片中删除一张图片
	 * @param cardPosition 目标图片卡片的序号(从1开始计数)
	 * @param picIndex 图片在卡片中的序号(从0开始计数)
	 */
	public static void removePictureFromExistCard(final int cardPosition,final int picIndex){
		try {
			JSONArray array = list.getJSONArray("list");
			int index = 0;
			for(int i=0;i<array.length();i++){
				if(array.getJSONObject(i).getString("type").equals("picture")){
					index++;
					if(index==cardPosition){
						// picIndex is 0-based within the chosen card's content array.
						array.getJSONObject(i).getJSONArray("content").remove(picIndex);
					}
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		log();
	}

	/**
	 * 添加一张地图卡片
	 * @param name 地点的名字
	 * @param lat 纬度
	 * @param lon 经度
	 */
	public static void addMapCard(final String name,final String lat,final String lon){
		try {
			// Latitude and longitude are kept as the strings passed in, not as numbers.
			list.getJSONArray("list").put(new JSONObject(){{
				put("type","map");
				put("content",new JSONObject(){{
					put("name", name);
					put("lat",lat);
					put("lon", lon);
				}});
			}});
		} catch (JSONException e) {
			e.printStackTrace();
		}
		log();
	}

	/**
	 * 添加一张音频卡片
	 * @param name 音频的名字
	 */
	public static void addAudioCard(final String name){
		try {
			// Each call appends another audio card whose content is a plain name, not an array.
			list.getJSONArray("list").put(new JSONObject(){{
				put("type","audio");
				put("content", name);
			}});
		} catch (JSONException e) {
			e.printStackTrace();
		}
		log();
	}

	/**
	 * 添加一张视频卡片
	 * @param filename 视频的名字
	 */
	public static void addVideoCard(final String filename){
		try {
			list.getJSONArray("list").put(new JSONObject(){{
				put("type","video");
				put("content",filename);
			}});
		} catch (JSONException e) {
			e.printStackTrace();
		}
		log();
	}

	public static void changeBackground(final int id){
		try {
			// Only replaces existing background entries with an id-type one; unlike setBackground,
			// it adds nothing when no background exists.
			for(int i=0;i<list.getJSONArray("list").length();i++){
				JSONObject backgroundObject = list.getJSONArray("list").getJSONObject(i);
				if(backgroundObject.getString("type").equals("background")){
					list.getJSONArray("list").put(i,new JSONObject(){{
						put("type","background");
						put("backgroundType","id");
						put("content",id);
					}});
				}
			}
		} catch (JSONException e){
			e.printStackTrace();
		}
		log();
	}

	public static void setBackground(final int id){
		try {
			boolean hasBackground = false;
			JSONObject backgroundObj = new JSONObject() {{
				put("type", "background");
				put("backgroundType", "id");
				put("content", id);
			}};

			for(int i=0;i<list.getJSONArray("list").length();i++){
				if(list.getJSONArray("list").getJSONObject(i).getString("type").equals("background")){
					hasBackground = true;
					// The same backgroundObj instance is stored at every matching position.
					list.getJSONArray("list").put(i,backgroundObj);
				}
			}
			// With no background present, the new one is appended at the end of the list.
			if(hasBackground == false){
				list.getJSONArray("list").put(backgroundObj);
			}
		} catch (JSONException e){
			e.printStackTrace();
		}
		log();
	}

	/**
	 * 设置文字卡片,由于只能发送一张文字卡片，所以如果已经存在文字卡片则会覆盖掉原来的文字卡片
	 * @param content 文字内容
	 */
	public static void setTextCard(final String content){
		// Same replace-or-append pattern as setBackground, keyed on type "text".
		try {
			boolean hasText = false;
			JSONObject textObj = new JSONObject() {{
				put("type", "text");
				put("content", content);
			}};

			for(int i=0;i<list.getJSONArray("list").length();i++){
				if(list.getJSONArray("list").getJSONObject(i).getString("type").equals("text")){
					hasText = true;
					list.getJSONArray("list").put(i, textObj);
				}
			}
			if(hasText == false){
				list.getJSONArray("list").put(textObj);
			}
		} catch (JSONException e){
			e.printStackTrace();
		}
		log();
	}

	/**
	 * 添加一个微博卡片
	 * @param title 微博卡片的名字
	 */
	public static void addWeiboCard(final String title){
		try {
			JSONObject jsonObject = new JSONObject(){{
				put("type","weibo");
				put("content",new JSONObject(){{
					put("name",title);
				}});
			}};
			list.getJSONArray("list").put(jsonObject);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		log();
	}


	public static void log(){

	}
	/**
	 * 设置时间穿梭机制,时间穿梭的权限用时间戳作为标识
	 */
	public static void addTimeMachine(final long limitTime){
		try {
			// Each call appends another timeMachine limit, so repeated calls leave several of
			// them.
			list.getJSONArray("limits").put(new JSONObject(){{
				put("type","timeMachine");
				put("content",limitTime);
			}});
		} catch (JSONException e) {
			e.printStackTrace();
		}
		log();
	}

	/**
	 * 设置只可以读取一次的功能
	 * @param read 是否启用
	 */
	public static void setReadOnce(boolean read){
		// Passing false does not remove a readOnce limit that already exists; true appends one
		// more on every call.
		if(read){
			try {
				list.getJSONArray("limits").put(new JSONObject(){{
					put("type","readOnce");
				}});
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		log();
	}

	/**
	 * 设置隐密提问限权功能
	 * @param question 问题是使用预设问题
	 * @param answer 答案
	 */
	public static void setQuestion(final int question,final CharSequence answer){
		// questionType "id" marks content as a numeric question choice, while the String overload
		// stores "custom" with the question text.
		try {
			list.getJSONArray("limits").put(new JSONObject(){{
				put("type","question");
				put("questionType","id");
				put("content", question);
				put("answer", answer);
			}});
		} catch (JSONException e) {
			e.printStackTrace();
		}
		log();
	}

	/**
	 * 设置隐密提问限权功能
	 * @param question 问题自定义
	 * @param answer 答案
	 */
	public static void setQuestion(final String question,final CharSequence answer){
		try {
			list.getJSONArray("limits").put(new JSONObject(){{
				put("type","question");
				put("questionType", "custom");
				put("content",question);
				put("answer",answer);
			}});
		} catch (JSONException e) {
			e.printStackTrace();
		}
		log();
	}

	/**
	 * The array is swapped for the one FuncJson.removeJSONArrayItem returns; getCardCount and
	 * getCard re-read the field, so later passes see the new array.
	 */
	private static void removeCard(String name){
		try {
			for (int i = 0; i < getCardCount(); i++) {
				if(getCard(i).getString("type").equals(name)){
					list.put("list",FuncJson.removeJSONArrayItem(list.getJSONArray("list"),i));
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		log();
	}

	public static void removeWeiboCard(){
		removeCard("weibo");
	}

	public static void removeAudioCard(){
		removeCard("audio");
	}

	public static void removePictureCard(final int id){
		removeCard("picture");
	}

	public static void removeVideoCard(){
		removeCard("video");
	}

	public static void removeMapCard(){
		removeCard("map");
	}

	/**
	 * Stops at the first video card; a card without "type" ends the scan with the result found so
	 * far.
	 */
	public static boolean hasVideoCard(){
		/**
		 * 查询是否有video视频
		 */
		boolean hasVideoCard = false;
		for(int i = 0;i<getCardCount();i++){
			try {
				if(getCard(i).getString("type").equals("video")){
					hasVideoCard = true;
					break;
				}
			} catch (JSONException e) {
				e.printStackTrace();
				break;
			}
		}
		return hasVideoCard;
	}
}
