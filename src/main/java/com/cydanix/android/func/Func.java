/*
 * Static helpers for an Android app: they keep a Context in a static field, print tagged lines to
 * the console, show short toasts, and build a confirm/cancel dialog that forwards each button
 * press to a Handler. log, DebugShowInToast and run_flow have empty bodies, so calls to them
 * produce no output.
 */
package com.cydanix.android.func;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Message;
import android.widget.Toast;

import com.cydanix.android.R;

/**
 * 功能模块类 
 * @description 提供常用方法接口
 * 
 */
public class Func { 
	private static Context context;
	
	/**
	 * Overwrites any Context stored by an earlier call; nothing else in this class assigns the
	 * field.
	 */
	public static void setContext(Context cx) {
		context = cx;
	}
	
	public static void log(String logStr) {
	}
	
	public static void DebugShowInToast(Context mContext, String debugString)
	{
	}
	
	//Debug功能，强制打印内容到控制台
	public static void sysout(String debugString)
	{
		// Every line gets a fixed tag, e.g. sysout("start") prints "cydanix:start", so these lines
		// can be picked out of the console.
		System.out.println("cydanix:"+debugString);
	}
	
	public static void run_flow(String flowMsgString)
	{
	}
	 
	/**
	 * 弹出提示内容
	 */
    public static void toast (Context c,String msg) {
    	// A null message shows a placeholder text instead of passing null to Toast.
    	if (msg != null) {
    		Toast.makeText(c, msg, Toast.LENGTH_SHORT).show();	
    	}else{
    		Toast.makeText(c, "TOAST CONTENT NULL",Toast.LENGTH_SHORT).show();
    	}
    	
	}
    
    /**
     * 显示提示框
     */
    public static void showDialog(Context context, String titleString, String messageString, final Handler okHandler, final Handler cancelHandler) {  
        try{
            AlertDialog dialog = new  AlertDialog.Builder(context).create();  
            dialog.setCanceledOnTouchOutside(true);  
            dialog.setTitle(titleString);
            dialog.setMessage(messageString);
            
            // Both buttons share this one Message, which has no what or obj set, so a receiver can
            // tell confirm from cancel only by which Handler is called.
            final Message message = Message.obtain();
            	
            // dispatchMessage runs the Handler's handleMessage at once on the clicking thread
            // rather than queuing it, so handler code finishes before the dialog closes.
            dialog.setButton(context.getString(R.string.confirm), new DialogInterface.OnClickListener() {  
            	public void onClick(final DialogInterface Dialog, final int boxWhich) {
            		if (okHandler != null) {
            			okHandler.dispatchMessage(message);
            		}
            		// The dialog is cancelled only after the handler returns, and it closes even
            		// when no handler was given.
            		Dialog.cancel();
                }
            });
            dialog.setButton2(context.getString(R.string.cancel), new DialogInterface.OnClickListener() {  
                public void onClick(final DialogInterface Dialog, final int boxWhich) {
                	if (cancelHandler != null) {
            			cancelHandler.dispatchMessage(message);
            		}
                	Dialog.cancel();
                }
            });
            dialog.show();
        }catch(Exception e){
        	// Any failure while building or showing the dialog is printed and swallowed, so the
        	// caller gets no signal that nothing appeared.
        	e.printStackTrace();
        }
    }  	
}
