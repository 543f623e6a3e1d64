/*
 * Carries static Conf and Card values across activity recreation, which static fields alone do not
 * survive after the process is killed. onSaveInstanceState writes the background id, the card id,
 * three JSON objects serialised as strings, and the allowUtility list into the Bundle.
 * onRestoreInstanceState reads them back, rebuilds Card.catalog from the restored id, and points
 * Func and FuncInt at the new activity.
 */
package com.cydanix.android.unit;

import android.app.Activity;
import android.os.Bundle;

import com.cydanix.android.func.Func;
import com.cydanix.android.func.FuncFile;
import com.cydanix.android.func.FuncInt;
import com.cydanix.android.storage.Card;
import com.cydanix.android.storage.Conf;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 需要继承此类的界面需要进行Card信息和Conf信息的保存和赋值操作
 */
public class BaseActivity extends Activity {
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        outState.putInt("Conf_BACKGROUND_ID",Conf.BACKGROUND_ID);
        /**
         * 保存Card类信息
         */
        outState.putString("Card_id", Card.id);
        // Null objects are not written, so on restore getString returns null and the static field
        // keeps whatever value it holds.
        if(Card.check!=null){
            outState.putString("Card_check",Card.check.toString());
        }
        if(Card.card!=null){
            outState.putString("Card_card",Card.card.toString());
        }
        if(Card.adJsonObject!=null){
            outState.putString("Card_adJsonObject",Card.adJsonObject.toString());
        }
        outState.putIntegerArrayList("Card_allowUtility",Card.allowUtility);


        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        Conf.BACKGROUND_ID = savedInstanceState.getInt("Conf_BACKGROUND_ID");
        /**
         * 将信息放回到Card类中
         */
        Card.id = savedInstanceState.getString("Card_id");
        // A malformed string stops parsing at that object; objects assigned before it stay
        // restored.
        try{
            if(savedInstanceState.getString("Card_check")!=null){
                Card.check = new JSONObject(savedInstanceState.getString("Card_check"));
            }
            if(savedInstanceState.getString("Card_card")!=null){
                Card.card = new JSONObject(savedInstanceState.getString("Card_card"));
            }
            if(savedInstanceState.getString("Card_adJsonObject")!=null){
                Card.adJsonObject = new JSONObject(savedInstanceState.getString("Card_adJsonObject"));
            }
        }catch (JSONException e){
            e.printStackTrace();
        }
        Card.allowUtility = savedInstanceState.getIntegerArrayList("Card_allowUtility");

        // catalog is derived rather than saved, so it must be rebuilt after Card.id is restored.
        Card.catalog  = FuncFile.getFile("/Cydanix/mailbox/received/"+Card.id);
        Func.setContext(this);
        FuncInt.setContext(this);

        super.onRestoreInstanceState(savedInstanceState);
    }
}
