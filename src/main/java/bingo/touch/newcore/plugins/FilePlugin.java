package bingo.touch.newcore.plugins;

import android.annotation.SuppressLint;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.MediaStore.MediaColumns;
import android.text.TextUtils;
import android.util.Base64;
import android.view.WindowManager;

import bingo.touch.newcore.ExCordovaPlugin;
import bingo.touch.newcore.utils.GraphicsHelper;

import com.quaviro.sled.util.LogPrint;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;

import org.apache.cordova.api.CallbackContext;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FilePlugin extends ExCordovaPlugin {
    
    @Override
    public boolean execute(String action,JSONArray args,CallbackContext cc)throws JSONException{
        
        if(action.equals("readAsString")){
            
            readAsString(args,cc);
            
        }else if(action.equals("writeAsString")){
            
            writeAsString(args,cc);
            
        }else if(action.equals("removeFile")){
            
            deleteFile(args,cc);
            
        }else if(action.equals("imageCompress")){
        	// Final copies let the anonymous Runnable capture the arguments; the result arrives
        	// later through cc2.
        	final JSONArray params = args;
        	final CallbackContext cc2 = cc;
        	
        	cordova.getThreadPool().execute(new Runnable() {
				@Override
				public void run() {
					imageCompress(params, cc2);
				}
        	});
            
        }else if(action.equals("getImageInfo")){
            
            getImageInfo(args,cc);
            
        }else if("getFileUrl".equals(action)){
        	getFileUrl(args,cc);
        }
        
        // Returns true for every action, including unrecognised ones.
        return true;
    }
    
    /**
     * 读取文本文件
     * @param args
     * @param cc
     */
    private void readAsString(JSONArray args,CallbackContext cc){
        
        try{
            
            // GBK matches writeAsString, so text written there reads back unchanged here.
            String econding="GBK";
            String uri=args.getString(0);
            
            if(uri.startsWith("file://")){
                uri=uri.substring("file://".length());
            }
            
            File file=new File(uri);
            // Missing paths and directories are rejected before any stream is opened.
            if(!file.exists()||!file.isFile()){ 
                cc.error("Can not find the file.");
                return;
            }
            
            InputStreamReader read = new InputStreamReader(new FileInputStream(file),econding);
            BufferedReader bufferedReader = new BufferedReader(read);
            
            String result="";
            String lineText = null;
            boolean firstLine = true;
            while ((lineText = bufferedReader.readLine()) != null) {
                // Lines are rejoined with "\n" only between them, so file content "a\r\nb\n" comes
                // back as "a\nb".
                result+=(firstLine ? "" : "\n")+lineText;
                firstLine = false;
            }
            
            cc.success(result);
            
            read.close();
            
        }catch(Exception e){
            e.printStackTrace();
            cc.error(e.getMessage());    
        }
        
    }
    
    /**
     * 将文本写入文件
     * @param args
     * @param cc
     */
    private void writeAsString(JSONArray args,CallbackContext cc){
        
        try{
            
            String econding="GBK";
            String uri=args.getString(0);
            String content = args.getString(1);
            
            if(uri.startsWith("file://")){
                uri=uri.substring("file://".length());
            }
            
            File file=new File(uri);
            // FileOutputStream below truncates an existing file, so the write replaces its content
            // rather than appending.
            if(!file.exists()){ 
                file.createNewFile();
            }
            
            FileOutputStream os=new FileOutputStream(file);
            
            // The whole string is encoded as GBK and written in a single call.
            os.write(content.getBytes(econding));
            
            cc.success("ok");
            
            os.close();
            
        }catch(Exception e){
            e.printStackTrace();
            cc.error(e.getMessage());    
        }
        
    }
    
    /**
     * 删除文件
     * @param args
     * @param cc
     */
    private void deleteFile(JSONArray args,CallbackContext cc){
        
        try {
            
            String uri=args.getString(0);
            
            if(uri.startsWith("file://")){
                uri=uri.substring("file://".length());
            }
            
            File file=new File(uri);
            
            // Success needs both an existing file and a true result from delete; a missing file
            // reports the same error as a failed delete.
            if(file.exists() && file.delete()){
                cc.success("ok");
            }else{
                cc.error("Can not delete the file.");
            }
            
        } catch (JSONException e) {
            e.printStackTrace();
            cc.error(e.getMessage());
        }
        
    }
    
    /**
     * 获取图片信息
     * @param args
     * @param cc
     */
    @SuppressLint("NewApi")
	private void getImageInfo(JSONArray args,CallbackContext cc){
        
        try {
            
            String imgPath = args.getString(0);
            
            if(imgPath == ""){
                cc.error("Can not find the image.");
                return;
            }
            
            if(imgPath.startsWith("file://")){
                imgPath = imgPath.substring("file://".length());
            }
             
            File file = new File(imgPath);
            
            
            if(!file.exists()){
                cc.error("Can not find the image.");
                return;
            }
            
            // decodeFile returns null for content it cannot decode, reported apart from a missing
            // file.
            Bitmap imageBitmap = BitmapFactory.decodeFile(imgPath);
            if(imageBitmap == null){
                cc.error("Can not decode the image.");
                return;
            }
            
            JSONObject result = new JSONObject();
            
            result.put("width", imageBitmap.getWidth());
            result.put("height", imageBitmap.getHeight());
            // "size" is the decoded bitmap's pixel memory, not the file length: 100x50 at 4 bytes
            // per pixel gives 20000.
            result.put("size", imageBitmap.getByteCount());
            
            cc.success(result);
            
        } catch (JSONException e) {
            e.printStackTrace();
            cc.error(e.getMessage());
        }
        
    }
    
    /**
     * 图片压缩
     * @param args
     * @param cc
     */
    private void imageCompress(JSONArray args,CallbackContext cc){
        
        try {
            
            JSONObject params = args.getJSONObject(0);
            String imgPath = params.getString("source");
            // Optional fields default as follows: savePath "", width and height "" meaning screen
            // size, isSaved true, returnType "uri".
            String savePath = params.optString("savePath","");
            String width = params.optString("width","");
            String height = params.optString("height","");
            boolean isSaved = params.optBoolean("isSaved",true);
            String returnType = params.optString("returnType","uri");
            
            if(imgPath.startsWith("file://")){
                imgPath = imgPath.substring("file://".length());
            }
            
            if(savePath.startsWith("file://")){
                savePath = savePath.substring("file://".length());
            }
            
            
            File file = new File(imgPath);
            
            if(!file.exists()){
                cc.error("Can not find the image.");
                return;
            }
            
            final BitmapFactory.Options opts = new BitmapFactory.Options();
            // The first pass reads only the image bounds into opts, without allocating pixels, for
            // calculateInSampleSize to use.
            opts.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(imgPath, opts);
            
            // Both width and height must be given to be used; they are parsed as ints, and a
            // non-numeric value throws into the final catch.
            if(!width.equals("") && !height.equals("")){
                opts.inSampleSize = GraphicsHelper.calculateInSampleSize(opts, Integer.parseInt(width), Integer.parseInt(height));
            }else{
                @SuppressWarnings("deprecation")
                WindowManager wm = (WindowManager)cordova.getActivity().getSystemService(Context.WINDOW_SERVICE);
                
                // Without both sizes, the default display's width and height are the target.
                opts.inSampleSize = GraphicsHelper.calculateInSampleSize(opts, wm.getDefaultDisplay().getWidth(), wm.getDefaultDisplay().getHeight());
            }
            
            // The second pass decodes the pixels at the chosen inSampleSize.
            opts.inJustDecodeBounds = false;
            
            Bitmap bitmap = BitmapFactory.decodeFile(imgPath,opts);
            
            // Saving needs isSaved together with a non-empty savePath.
            if(isSaved && !savePath.isEmpty()){
                GraphicsHelper.saveBitmap(bitmap, savePath);
            }
            
            if(returnType.equals("base64")){
                cc.success(bitmapToBase64(bitmap));
            }else if(returnType.equals("uri")){
                // Returns savePath after the prefix strip; it is "" when no savePath was given.
                cc.success(savePath); 
            }else{
                cc.error("Unsupported return type.");
            }
            
        } catch (JSONException e) {
            e.printStackTrace();
            cc.error(e.getMessage());
        } catch (IOException e){
            e.printStackTrace();
            cc.error(e.getMessage());
        } catch (Exception e) {
			e.printStackTrace();
			cc.error(e.getMessage());
		}
    }
    
    /**
     * bitmap转base64
     * @param bitmap
     * @return
     */
    @SuppressLint("NewApi")
	public static String bitmapToBase64(Bitmap bitmap) {
        String result = null;
        ByteArrayOutputStream baos = null;
        try {
            if (bitmap != null) {
                baos = new ByteArrayOutputStream();
                // Re-encodes as JPEG at quality 50 whatever the source format, so any transparency
                // is dropped.
                bitmap.compress(Bitmap.CompressFormat.JPEG, 50, baos);
                baos.flush();
                baos.close();
                byte[] bitmapBytes = baos.toByteArray();
                // Base64.DEFAULT breaks the output into lines of 76 characters.
                result = Base64.encodeToString(bitmapBytes, Base64.DEFAULT);
            }
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            try {
                if (baos != null) {
                    baos.flush();
                    baos.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        // Null when the bitmap is null or the encoding throws.
        return result;
    }
    
    /**
     * base64转bitmap
     * @param base64Data
     * @return
     */
    @SuppressLint("NewApi")
	public static Bitmap base64ToBitmap(String base64Data) {
        // Base64.decode throws IllegalArgumentException on malformed input, and decodeByteArray
        // returns null when the bytes are not an image.
        byte[] bytes = Base64.decode(base64Data, Base64.DEFAULT);
        return BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
    }
    
    /**
     * 通过bitmap路径,获取文件名和文件的绝对路径
     * @param args
     * @param cc
     */
    private void getFileUrl(JSONArray args,CallbackContext callbackContext){
    	
    	try{
    		JSONObject params = args.getJSONObject(0);
    		// "mediaUrl" is parsed as a URI and queried for its MediaColumns.DATA column, which
    		// holds a file path.
    		String myImageUrl = params.getString("mediaUrl");
    		Uri uri = Uri.parse(myImageUrl);
    		String[] proj = { MediaColumns.DATA };
    		// managedQuery ties the cursor to the activity's lifecycle, so it is not closed here.
    		Cursor actualimagecursor = cordova.getActivity().managedQuery(uri, proj,null, null, null);
    		int actual_image_column_index = actualimagecursor.getColumnIndexOrThrow(MediaColumns.DATA);
    		// Only the first row is read.
    		actualimagecursor.moveToFirst();
    		String img_path = actualimagecursor.getString(actual_image_column_index);
    		File file = new File(img_path);
    		String fileUri = Uri.fromFile(file).toString();
    		String fileName = null;
    		if (!TextUtils.isEmpty(fileUri) && fileUri.contains(".")) {
				// The substring keeps the leading slash, so the example yields "/a.jpg"; fileName
				// stays null when the URI or its last segment has no dot.
				fileName = fileUri.substring(fileUri.lastIndexOf("/"));
				if (!TextUtils.isEmpty(fileName) && fileName.contains(".")) {
					// nothing
				} else {
					fileName = null;
				}
			}
    		LogPrint.debug("fileUri", "fileUri:" + fileUri);
    		JSONObject resultObj = new JSONObject();
			resultObj.put("fileUri", fileUri);
			// org.json removes a key put with a null value, so "fileName" is absent rather than
			// null when no name was found.
			resultObj.put("fileName", fileName);
			callbackContext.success(resultObj);
    	}catch(Exception e){
    		e.printStackTrace();
    		callbackContext.error(e.getMessage());
    	}
    	
    }
    
}
