/*
 * Lets the user edit an enterprise's intro text and two groups of up to three images each:
 * certificates and style photos. onCreate binds the views and sets up the shared ImagePicker. It
 * then starts getDataTask, which fetches the record and, on code 1, stores it in company and calls
 * initViewData to fill the text and load each image from a local cache or a download. Each slot's
 * state lives in a flag, a local path and a per-group counter, and onClick, onActivityResult and
 * the loader callbacks all change them. Submit builds updateInfoTask, whose constructor hands the
 * chosen files to FileUtils.uploadMoreFile; its background step then posts the intro and the image
 * names.
 */
package com.belranor.ling.activity.store;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.lzy.imagepicker.ImagePicker;
import com.lzy.imagepicker.bean.ImageItem;
import com.lzy.imagepicker.ui.ImageGridActivity;
import com.lzy.imagepicker.view.CropImageView;
import com.lzy.okgo.OkGo;
import com.lzy.okgo.callback.StringCallback;
import com.belranor.ling.R;
import com.belranor.ling.database.DBManager;
import com.belranor.ling.dialogloading.PromptDialog;
import com.belranor.ling.model.CertiEnterprise;
import com.belranor.ling.utils.Constant;
import com.belranor.ling.utils.FileUtils;
import com.belranor.ling.utils.LogUtils;
import com.belranor.ling.utils.common;
import com.belranor.ling.view.GlideImageLoader;

import java.io.File;
import java.util.ArrayList;

import okhttp3.Call;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

/** 
* 修改企业简介、证书和风采图片
*/  
public class StoreUpdateCompanyActivity extends Activity implements View.OnClickListener {
	//返回、提交
	private RelativeLayout back;
	private TextView btn_submit;
	/**
	 * Stays null until getDataTask parses a response with code 1. The submit handler checks it,
	 * and updateInfoTask reads its old image names and the edited intro from it.
	 */
	private CertiEnterprise company;
	private PromptDialog promptDialog;
	//简介
	private EditText et_intro;
// 证书空间
	private ImageView img_intro_add;// 上传证书图片
	private ImageView img_intro1;// 证书空间
	private ImageView img_intro2;// 证书空间
	private ImageView img_intro3;// 证书空间
	private ImageView img_del1;// 证书删除图案
	private ImageView img_del2;// 证书删除图案
	private ImageView img_del3;// 证书删除图案
	/**
	 * Number of certificate slots now showing an image, whether loaded or picked. It rises in the
	 * loader callbacks and onActivityResult and falls on each delete; the add button opens the
	 * picker only while it is not 3.
	 */
	private int img_intro_num=0;
	/**
	 * Occupancy flag per certificate slot, 0 empty and 1 filled. onActivityResult puts a new pick
	 * in the lowest-numbered slot whose flag is 0.
	 */
	private int img_location1=0,img_location2=0,img_location3=0;
	/**
	 * Local file path shown in each certificate slot, either a cache path or a picker path. Null
	 * means empty, and updateInfoTask uploads only the non-null ones.
	 */
	private String img1=null,img2=null,img3=null;
	//风采空间
	private ImageView img_fengcai_add;// 上传风采图片
	private ImageView img_fengcai1;// 风采空间
	private ImageView img_fengcai2;// 风采空间
	private ImageView img_fengcai3;// 风采空间
	private ImageView img_fengcai_del1;// 风采删除图案
	private ImageView img_fengcai_del2;// 风采删除图案
	private ImageView img_fengcai_del3;// 风采删除图案
	/**
	 * Local paths for the three style slots, with the same null-means-empty rule as img1 to img3.
	 */
	private String str_fengcai1=null,str_fengcai2=null,str_fengcai3=null;
	/**
	 * Style-image counterpart of img_intro_num, with the same limit of 3 checked in onClick.
	 */
	private int fengcai_num=0;
	/**
	 * Occupancy flags for the style slots, used by onActivityResult in the same lowest-empty-slot
	 * order.
	 */
	private int fengcai1_location=0,fengcai2_location=0,fengcai3_location=0;
	
	/**
	 * Configured once in onCreate through the shared getInstance object, before any
	 * ImageGridActivity is started from onClick.
	 */
	private ImagePicker imagePicker;
	DBManager db;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.store_update_company);
		LogUtils.d("UserUpdateInfoActivity onCreate");
		// 加载框
		promptDialog = new PromptDialog(this);
		promptDialog.getDefaultBuilder().touchAble(true).round(3).loadingDuration(3000);
		
		//返回
		back = (RelativeLayout)this.findViewById(R.id.rl_goback);
		back.setOnClickListener(new View.OnClickListener() {			
			public void onClick(View v) {
				finish();				
			}
		});
		
		//提交
		btn_submit = (TextView)this.findViewById(R.id.submit);
		btn_submit.setOnClickListener(new View.OnClickListener() {			
			public void onClick(View v) {
				// A key of "-1" is treated as not logged in, so the submit stops with a toast
				// before any network work.
				if("-1".equals(Constant.key)){
					Toast.makeText(StoreUpdateCompanyActivity.this, "请先登录", Toast.LENGTH_SHORT).show();
					return;
				}else if(company == null){
					Toast.makeText(StoreUpdateCompanyActivity.this, "数据未加载完成", Toast.LENGTH_SHORT).show();
					return;
				}else{
					// The loading dialog stays up until updateInfoTask's onPostExecute replaces it
					// with a success or error message.
					promptDialog.showLoading("正在提交");
					// company is assigned only when the fetch returned code 1; a tap before that,
					// or after a failed fetch, is stopped by the check above.
					company.setIntro(et_intro.getText().toString());					
					// The constructor runs on this UI thread and calls FileUtils.uploadMoreFile
					// there, before execute starts the background post. The intro must therefore
					// be copied into company first, as the line above does.
					new updateInfoTask().execute();
				}			
			}
		});
		
		//简介
		et_intro = (EditText)this.findViewById(R.id.et_intro);
		
		img_intro_add=(ImageView)findViewById(R.id.img_intro_add);
		// Add and delete buttons share the activity's onClick switch; only back and submit have
		// their own listeners.
		img_intro_add.setOnClickListener(this);
		img_intro1=(ImageView) findViewById(R.id.img_intro1);
		img_intro2=(ImageView) findViewById(R.id.img_intro2);
		img_intro3=(ImageView) findViewById(R.id.img_intro3);
		img_del1=(ImageView) findViewById(R.id.img_del1);
		img_del1.setOnClickListener(this);
		img_del2=(ImageView) findViewById(R.id.img_del2);
		img_del2.setOnClickListener(this);
		img_del3=(ImageView) findViewById(R.id.img_del3);
		img_del3.setOnClickListener(this);
		
		//风采
		img_fengcai_add = (ImageView)findViewById(R.id.img_fengcai_add);
		img_fengcai_add.setOnClickListener(this);
		img_fengcai1=(ImageView) findViewById(R.id.img_fengcai1);
		img_fengcai2=(ImageView) findViewById(R.id.img_fengcai2);
		img_fengcai3=(ImageView) findViewById(R.id.img_fengcai3);
		img_fengcai_del1=(ImageView) findViewById(R.id.img_fengcai_del1);
		img_fengcai_del1.setOnClickListener(this);
		img_fengcai_del2=(ImageView) findViewById(R.id.img_fengcai_del2);
		img_fengcai_del2.setOnClickListener(this);
		img_fengcai_del3=(ImageView) findViewById(R.id.img_fengcai_del3);
		img_fengcai_del3.setOnClickListener(this);
		
		
		//图片选择注册
				imagePicker = ImagePicker.getInstance();
		        imagePicker.setImageLoader(new GlideImageLoader());
		        imagePicker.setShowCamera(true);                      //显示拍照按钮
		        imagePicker.setCrop(true);                            //允许裁剪（单选才有效）
		        imagePicker.setSaveRectangle(true);                   //是否按矩形区域保存
		        // Single mode means each result carries exactly one item, which is why
		        // onActivityResult reads only index 0.
		        imagePicker.setMultiMode(false);
		        imagePicker.setStyle(CropImageView.Style.RECTANGLE);  //裁减框的形状
		        imagePicker.setFocusWidth(500);                       //裁剪框的宽度。单位像素（圆形自动取宽高最小值）
		        imagePicker.setFocusHeight(500);                      //裁剪框的高度。单位像素（圆形自动取宽高最小值）
		        // Saved crops come out at 500 by 500 pixels, matching the square crop frame set
		        // above.
		        imagePicker.setOutPutX(500);                         //保存文件的宽度。单位像素
		        imagePicker.setOutPutY(500);                         //保存文件的高度。单位像素
		        imagePicker.setImageLoader(new GlideImageLoader());
		        // Started last because initViewData, reached from its onPostExecute, writes to
		        // every view bound above.
		        new getDataTask().execute();				
	}
	
	//获取企业简介、证书和风采
	private class getDataTask extends AsyncTask<Void, Void, String>{
		/**
		 * Set to "1" by the callback once the response has been parsed; doInBackground polls it to
		 * know when to stop waiting.
		 */
		String str = null;
		/**
		 * Written on the callback thread and read in onPostExecute. Only 1 leads to the views
		 * being filled.
		 */
		int code = 0;
		@Override
		protected String doInBackground(Void... params) {
			//获取简介和证书，风采
			OkGo.get(Constant.SERVER_HOST+"/mobile/user/findCompanyData.html?key="+Constant.key)					
					.execute(new StringCallback() {

				@Override
				public void onSuccess(String s, Call call, Response response) {
					// str becomes "1" after any response whose code parses, even when code is not
					// 1. If parsing throws, str stays null and the wait runs to its limit.
					if(s!=null){
						JSONObject jsonObject;
						try {
							jsonObject = new JSONObject(s);
							code = (Integer) jsonObject.get("code");
							if(code == 1){
								// The "data" member is turned back into JSON text and mapped by
								// Gson onto CertiEnterprise.
								company =  new Gson().fromJson(jsonObject.get("data").toString(), CertiEnterprise.class);
							}
							str="1";
						} catch (JSONException e) {
							e.printStackTrace();
						}	
					}
				}
				
				// Only calls super, so str stays null and doInBackground waits the full 20
				// seconds.
				@Override
	        	public void onError(Call call, Response response, Exception e) {
	        		super.onError(call, response, e);
	        		
	        	}
			});
			// The OkGo call returns at once and its callback runs elsewhere, so this loop polls
			// str once a second, up to 20 times. Example: a response at 2.5 s is seen at the third
			// check, about 3 s in.
			for(int i=0;i<20&&str==null;i++){
				try {
					Thread.sleep(1000);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
			// Null after a timeout. onPostExecute decides by code, not by this value.
			return str;
		}
		
		@Override
		protected void onPostExecute(String backStr) {
			promptDialog.dismiss();
			// On any other outcome the fields stay blank and company stays null, so submit only
			// shows the not-loaded toast.
			if(code == 1){
				initViewData();
			}
			super.onPostExecute(backStr);
		}
	}
	
	//赋值
	private void initViewData(){
		// Reached only from getDataTask after code 1, so company is set here.
		String intro = company.getIntro();
		final String zhengshu1 = company.getZhengshu1();
		final String zhengshu2 = company.getZhengshu2();
		final String zhengshu3= company.getZhengshu3();
		final String fengcai1 = company.getFengcai1();
		final String fengcai2 = company.getFengcai2();
		final String fengcai3= company.getFengcai3();
		// A null or empty intro leaves the text box as it is.
		if(intro != null && !intro.equals("") ){
			et_intro.setText(intro);
		}
		// Each non-empty image name gets its own thread, and the six run concurrently. Each writes
		// only its own fixed slot, so finish order does not matter.
		if(zhengshu1 != null &&  !zhengshu1.equals("")){
			new Thread(new Runnable() {				
				@Override
				public void run() {
					FileUtils fileUtils = new FileUtils();
					// Cache path is the SD path, a fixed folder and the name from
					// common.splitName. A file already there is reused without downloading.
					String cache = fileUtils.getSDPATH()+"jijiling/data/images/"+common.splitName(zhengshu1);
					LogUtils.d("cache:"+cache);
					try {
						 //判断缓存文件是否存在
				        File cacheFile = new File(cache);
				        // The result of getImageURI replaces cache; a null return skips the
				        // display step below.
				        if (!cacheFile.exists()) {
				        	//根据路径下载文件
							cache = fileUtils.getImageURI((Constant.SERVER_FILE_HOST+zhengshu1),cacheFile);		        							
						}
						if(cache != null){
							final String uri = cache;
							//得到画面控件进行显示						
							runOnUiThread(new Runnable() {
								
								@Override
								public void run() {
									img_intro1.setImageURI(Uri.parse(uri));
									img_location1=1;
									img_del1.setVisibility(View.VISIBLE);
									img_location1 = 1;
									img_intro_num++;
									// Storing the cached local path means a later submit
									// re-uploads this file and sends its splitName as the slot's
									// name.
									img1 = uri;
								}
							});
							
						}
					} catch (Exception e) {
						LogUtils.d("异常:"+e.getMessage());
						e.printStackTrace();
					}
				}
			}).start();	
		}
		// Same cache-or-download steps as slot 1, filling certificate slot 2.
		if(zhengshu2 != null && !zhengshu2.equals("")){
			new Thread(new Runnable() {				
				@Override
				public void run() {
					FileUtils fileUtils = new FileUtils();
					String cache = fileUtils.getSDPATH()+"jijiling/data/images/"+common.splitName(zhengshu2);
					LogUtils.d("cache2:"+cache);
					try {
						 //判断缓存文件是否存在
				        File cacheFile = new File(cache);
				        if (!cacheFile.exists()) {
				        	//根据路径下载文件
							cache = fileUtils.getImageURI((Constant.SERVER_FILE_HOST+zhengshu2),cacheFile);							
						}
						if(cache != null){
							final String uri = cache;						
							//得到画面控件进行显示
							runOnUiThread(new Runnable() {
								
								@Override
								public void run() {
									img_intro2.setImageURI(Uri.parse(uri));
									img_del2.setVisibility(View.VISIBLE);
									img_location2=1;
									img2 = uri;
									img_intro_num++;
								}
							});							
							
						}
					} catch (Exception e) {
						LogUtils.d("异常:"+e.getMessage());
						e.printStackTrace();
					}
				}
			}).start();			
		}
		// Same steps again for certificate slot 3.
		if(zhengshu3 != null && !zhengshu3.equals("")){
			new Thread(new Runnable() {				
				@Override
				public void run() {
					FileUtils fileUtils = new FileUtils();
					String cache = fileUtils.getSDPATH()+"jijiling/data/images/"+common.splitName(zhengshu3);
					LogUtils.d("cache3:"+cache);
					try {
						 //判断缓存文件是否存在
				        File cacheFile = new File(cache);
				        if (!cacheFile.exists()) {
				        	//根据路径下载文件
							cache = fileUtils.getImageURI((Constant.SERVER_FILE_HOST+zhengshu3),cacheFile);
						}
						if(cache != null){
							final String uri = cache;
							//得到画面控件进行显示							
							runOnUiThread(new Runnable() {
								
								@Override
								public void run() {
									img_intro3.setImageURI(Uri.parse(uri));
									img_del3.setVisibility(View.VISIBLE);
									img_location3=1;
									img3 = uri;
									img_intro_num++;
								}
							});
						}
					} catch (Exception e) {
						LogUtils.d("异常:"+e.getMessage());
						e.printStackTrace();
					}
				}
			}).start();			
		}
		// Style images follow the certificate pattern, filling the fengcai slots and raising
		// fengcai_num.
		if(fengcai1 != null && !fengcai1.equals("")){
			new Thread(new Runnable() {				
				@Override
				public void run() {
					FileUtils fileUtils = new FileUtils();
					String cache = fileUtils.getSDPATH()+"jijiling/data/images/"+common.splitName(fengcai1);
					LogUtils.d("cache3:"+cache);
					try {
						 //判断缓存文件是否存在
				        File cacheFile = new File(cache);
				        if (!cacheFile.exists()) {
				        	//根据路径下载文件
							cache = fileUtils.getImageURI((Constant.SERVER_FILE_HOST+fengcai1),cacheFile);
						}
						if(cache != null){
							final String uri = cache;
							//得到画面控件进行显示							
							runOnUiThread(new Runnable() {
								
								@Override
								public void run() {
									img_fengcai1.setImageURI(Uri.parse(uri));
									img_fengcai_del1.setVisibility(View.VISIBLE);
									fengcai1_location=1;
									str_fengcai1 = uri;
									fengcai_num++;
								}
							});
						}
					} catch (Exception e) {
						LogUtils.d("异常:"+e.getMessage());
						e.printStackTrace();
					}
				}
			}).start();			
		}
		if(fengcai2 != null && !fengcai2.equals("")){
			new Thread(new Runnable() {				
				@Override
				public void run() {
					FileUtils fileUtils = new FileUtils();
					String cache = fileUtils.getSDPATH()+"jijiling/data/images/"+common.splitName(fengcai2);
					LogUtils.d("cache3:"+cache);
					try {
						 //判断缓存文件是否存在
				        File cacheFile = new File(cache);
				        if (!cacheFile.exists()) {
				        	//根据路径下载文件
							cache = fileUtils.getImageURI((Constant.SERVER_FILE_HOST+fengcai2),cacheFile);
						}
						if(cache != null){
							final String uri = cache;
							//得到画面控件进行显示							
							runOnUiThread(new Runnable() {
								
								@Override
								public void run() {
									img_fengcai2.setImageURI(Uri.parse(uri));
									img_fengcai_del2.setVisibility(View.VISIBLE);
									fengcai2_location=1;
									str_fengcai2 = uri;
									fengcai_num++;
								}
							});
						}
					} catch (Exception e) {
						LogUtils.d("异常:"+e.getMessage());
						e.printStackTrace();
					}
				}
			}).start();			
		}
		if(fengcai3 != null && !fengcai3.equals("")){
			new Thread(new Runnable() {				
				@Override
				public void run() {
					FileUtils fileUtils = new FileUtils();
					String cache = fileUtils.getSDPATH()+"jijiling/data/images/"+common.splitName(fengcai3);
					LogUtils.d("cache3:"+cache);
					try {
						 //判断缓存文件是否存在
				        File cacheFile = new File(cache);
				        if (!cacheFile.exists()) {
				        	//根据路径下载文件
							cache = fileUtils.getImageURI((Constant.SERVER_FILE_HOST+fengcai3),cacheFile);
						}
						if(cache != null){
							final String uri = cache;
							//得到画面控件进行显示							
							runOnUiThread(new Runnable() {
								
								@Override
								public void run() {
									img_fengcai3.setImageURI(Uri.parse(uri));
									img_fengcai_del3.setVisibility(View.VISIBLE);
									fengcai3_location=1;
									str_fengcai3 = uri;
									fengcai_num++;
								}
							});
						}
					} catch (Exception e) {
						LogUtils.d("异常:"+e.getMessage());
						e.printStackTrace();
					}
				}
			}).start();			
		}
	}

	//图片返回
	@Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only picker results are handled; a cancelled pick returns another code and changes
        // nothing.
        if (resultCode == ImagePicker.RESULT_CODE_ITEMS) {
        	// 300 is the request code the certificate add button uses in onClick.
        	if (data != null && requestCode == 300) {//证书
                ArrayList<ImageItem> images = (ArrayList<ImageItem>) data.getSerializableExtra(ImagePicker.EXTRA_RESULT_ITEMS);
                ImageItem imageItem=images.get(0);
                // The counter is raised before the slot search below.
                img_intro_num++;
                // Fills the lowest empty slot. Example: if slot 1 was deleted while 2 and 3 hold
                // images, the new pick goes into slot 1.
                if(img_location1==0){
               	 img_intro1.setImageURI(Uri.parse(imageItem.path));
               	 img_del1.setVisibility(View.VISIBLE);
               	 img_location1=1;
               	 img1= imageItem.path;
                }else if(img_location2==0){
               	 img_intro2.setImageURI(Uri.parse(imageItem.path));
               	 img_del2.setVisibility(View.VISIBLE);
               	 img_location2=1;
               	 img2 = imageItem.path;
                }else if(img_location3==0){
               	 img_intro3.setImageURI(Uri.parse(imageItem.path));
               	 img_del3.setVisibility(View.VISIBLE);
               	 img_location3=1;
               	 img3 = imageItem.path;
                }
        	}
        	// 500 is the style add button's request code; the same lowest-empty-slot search
        	// follows.
        	if (data != null && requestCode == 500) {//风采
                ArrayList<ImageItem> images = (ArrayList<ImageItem>) data.getSerializableExtra(ImagePicker.EXTRA_RESULT_ITEMS);
                ImageItem imageItem=images.get(0);
                fengcai_num++;
                if(fengcai1_location==0){
               	 img_fengcai1.setImageURI(Uri.parse(imageItem.path));
               	 img_fengcai_del1.setVisibility(View.VISIBLE);
               	 fengcai1_location=1;
               	 str_fengcai1= imageItem.path;
                }else if(fengcai2_location==0){
               	 img_fengcai2.setImageURI(Uri.parse(imageItem.path));
               	 img_fengcai_del2.setVisibility(View.VISIBLE);
               	 fengcai2_location=1;
               	 str_fengcai2 = imageItem.path;
                }else if(fengcai3_location==0){
               	 img_fengcai3.setImageURI(Uri.parse(imageItem.path));
               	 img_fengcai_del3.setVisibility(View.VISIBLE);
               	 fengcai3_location=1;
               	 str_fengcai3 = imageItem.path;
                }
        	}
        }
    }
	
	//图片添加和删除点击事件
	@Override
	public void onClick(View v) {
		Intent intent_add;
		switch (v.getId()) {
		case R.id.img_intro_add://证书
			// The picker opens only while fewer than three images are shown (loaded or added);
			// the count drops by one on each delete.
			if(img_intro_num==3){
				Toast.makeText(this, "只能上传3张图片", Toast.LENGTH_SHORT).show();
			}
			else{
	            //打开图片选择
				intent_add = new Intent(this, ImageGridActivity.class);
	            startActivityForResult(intent_add, 300);
			}	
			break;
		case R.id.img_del1://证书删除
			// Resource id 0 clears the image rather than showing a placeholder.
			img_intro1.setImageResource(0);
			img_del1.setVisibility(View.INVISIBLE);
			img_intro_num--;
			img_location1=0;
			// A null path keeps this slot out of updateInfoTask's upload list.
			img1=null;
			break;
		case R.id.img_del2:
			img_intro2.setImageResource(0);
			img_del2.setVisibility(View.INVISIBLE);
			img_intro_num--;
			img_location2=0;
			img2=null;
			break;
		case R.id.img_del3:
			img_intro3.setImageResource(0);
			img_del3.setVisibility(View.INVISIBLE);
			img_intro_num--;
			img_location3=0;
			img3=null;
			break;
		case R.id.img_fengcai_add://风采
			// Same three-image limit as certificates, counted by fengcai_num.
			if(fengcai_num==3){
				Toast.makeText(getApplicationContext(), "只能上传3张图片", Toast.LENGTH_SHORT).show();
			}
			else{
	            //打开图片选择
				intent_add = new Intent(this, ImageGridActivity.class);
	            startActivityForResult(intent_add, 500);
			}	
			break;
		case R.id.img_fengcai_del1://风采删除
			img_fengcai1.setImageResource(0);
			img_fengcai_del1.setVisibility(View.INVISIBLE);
			fengcai_num--;
			fengcai1_location=0;
			// Clearing the path drops this style slot from the next upload.
			str_fengcai1=null;
			break;
		case R.id.img_fengcai_del2:
			img_fengcai2.setImageResource(0);
			img_fengcai_del2.setVisibility(View.INVISIBLE);
			fengcai_num--;
			fengcai2_location=0;
			str_fengcai2=null;
			break;
		case R.id.img_fengcai_del3:
			img_fengcai3.setImageResource(0);
			img_fengcai_del3.setVisibility(View.INVISIBLE);
			fengcai_num--;
			fengcai3_location=0;
			str_fengcai3=null;			
			break;
		default:
			break;
		}
	}
	
	
	private class updateInfoTask extends AsyncTask<Void,Void,String>{
		/**
		 * Set to the raw response body by the callback; the polling loop waits on it.
		 */
		String str = null;
		/**
		 * Stays 0 on timeout or on a body that fails to parse, which onPostExecute reports as
		 * failure.
		 */
		int code = 0;
		/**
		 * Runs on the creating thread, here the UI thread. For every non-null slot path it adds
		 * the file and appends that slot's old server name from company, followed by a comma.
		 * Example: slots 1 and 3 filled with old names a.jpg and c.jpg give two files and
		 * "a.jpg,c.jpg,". A null old name is appended as the text "null,".
		 */
		public updateInfoTask() {
			File file;
			ArrayList<File> files= new ArrayList<File>();
			String delImageStr="";
			if(img1!=null)
			{
				 file= new File(img1);
				 files.add(file);
				 delImageStr+=company.getZhengshu1()+",";
			}
			if(img2!=null)
			{
				 file= new File(img2);
				 files.add(file);
				 delImageStr+=company.getZhengshu2()+",";
			}
			if(img3!=null)
			{
				 file= new File(img3);
				 files.add(file);
				 delImageStr+=company.getZhengshu3()+",";
			}	
			if(str_fengcai1!=null)
			{
				 file= new File(str_fengcai1);
				 files.add(file);
				 delImageStr+=company.getFengcai1()+",";
			}
			if(str_fengcai2!=null)
			{
				 file= new File(str_fengcai2);
				 files.add(file);
				 delImageStr+=company.getFengcai2()+",";
			}
			if(str_fengcai3!=null)
			{
				 file= new File(str_fengcai3);
				 files.add(file);
				 delImageStr+=company.getFengcai3()+",";
			}
			// Files and the comma list go together, with this activity passed as context.
			FileUtils.uploadMoreFile(files,delImageStr, StoreUpdateCompanyActivity.this);
		}
		@Override
		protected String doInBackground(Void... params) {
			LogUtils.d("修改简介:"+company.getIntro()+" img1:"+img1+" fengcai"+str_fengcai1);
			// Sends the intro plus six names taken by common.splitName from the local slot paths.
			// The request is tagged with this task.
			OkGo.post(Constant.SERVER_HOST+"/mobile/user/updateStoreCompany.html")
			.tag(this)
				.params("key", Constant.key)
				.params("intro", company.getIntro())				
				.params("zhengshu1", common.splitName(img1))
				.params("zhengshu2", common.splitName(img2))
				.params("zhengshu3", common.splitName(img3))				
				.params("fengcai1", common.splitName(str_fengcai1))
				.params("fengcai2", common.splitName(str_fengcai2))
				.params("fengcai3", common.splitName(str_fengcai3))			
				.execute(new StringCallback() {

                @Override
                public void onSuccess(String s, Call call, Response response) {
                	LogUtils.d("回调成功:"+s);
                	// str gets the body whenever one arrives, even if the code cannot be read, so
                	// the loop ends and code stays 0.
                	if(s!=null){
                		try {
    						JSONObject dataJson = new JSONObject(s);
    						code =  (Integer) dataJson.get("code"); 
    					} catch (JSONException e) {
    						e.printStackTrace();
    					}
						str=s;
					}
                }
				@Override
				public void upProgress(long currentSize, long totalSize,
						float progress, long networkSpeed) {
					
				}
            });
		   	// Same one-second polling as getDataTask, capped at 20 seconds, because the OkGo
		   	// callback runs on another thread.
		   	for(int i=0;i<20&&str==null;i++)
		    {
		    	try {
					Thread.sleep(1000);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
		    }
			return str;
		}		
		@Override
		protected void onPostExecute(String backStr) {
			// Any positive code counts as success here, whereas getDataTask needs exactly 1.
			// Success closes the activity; failure keeps it open for another try.
			if(code>0){
				LogUtils.d("修改成功");
				promptDialog.showSuccess("保存成功");
				finish();
			}else{
				promptDialog.showError("保存失败");
			}
			super.onPostExecute(backStr);
		}
	}
	
	/**
	 * These lifecycle overrides only delegate to super. Nothing is saved to outState, so slot
	 * paths, flags and counters are not restored if the activity is recreated.
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
	}
	
	@Override
	protected void onResume() {
		super.onResume();		
	}
	
	@Override
	protected void onPause() {
		super.onPause();
	}
	
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
	}	
}
