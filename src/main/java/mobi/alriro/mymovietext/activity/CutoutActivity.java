/*
 * Screen where the user cuts part of an image out, either by drawing or by picking a shape, and
 * saves the result as a PNG sticker. onCreate takes the image Uri from a share intent or a "uri"
 * string extra. Views are built only after storage permission is granted, either at once or later
 * in onRequestPermissionsResult. onResume loads the bitmap into the CutoutLayout. The cutout
 * button saves the file on a worker thread and posts message 1 to the handler. The handler then
 * hands the sticker list back through StickerSwap.items with result code 4097.
 */
package mobi.alriro.mymovietext.activity;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.view.Gravity;
import android.view.View;
import android.view.animation.TranslateAnimation;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.Toast;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import mobi.alriro.cutoutlayout.view.CutoutView;
import mobi.alriro.cutoutlayout.widget.CutoutLayout;
import mobi.alriro.cutoutlayout.widget.CutoutShapeLayout;
import mobi.alriro.cutoutlayout.widget.adapter.ShapeAdapter;
import mobi.alriro.ffplayerlib.resource.ImageRes;
import mobi.alriro.lib.activity.FragmentActivityTemplate;
import mobi.alriro.lib.bitmap.BitmapLoader;
import mobi.alriro.lib.bitmap.BitmapUtil;
import mobi.alriro.lib.bitmap.OnBitmapLoadListener;
import mobi.alriro.lib.io.BitmapSaver;
import mobi.alriro.lib.resource.BaseRes;
import mobi.alriro.lib.resource.ShapeRes;
import mobi.alriro.lib.storage.FolderUtil;
import mobi.alriro.mymovietext.R;
import mobi.alriro.mymovietext.utils.StickerSwap;
import mobi.alriro.lib.sysutillib.PreferencesUtil;
import mobi.alriro.lib.sysutillib.ScreenUtil;

public class CutoutActivity extends FragmentActivityTemplate {
    private CutoutLayout cutoutLayout;
    /**
     * Non-null only while the shape panel is attached to cutoutLayout; the draw and cutout buttons
     * remove it and set this to null.
     */
    private CutoutShapeLayout shapeLayout;
    private Uri imageUri;
    /**
     * Kept so the previous result can be recycled on the next cutout or in onDestroy.
     */
    private Bitmap cutoutBitmap;
    private FrameLayout contentLayout;
    private FrameLayout drawButton;
    private FrameLayout shapeButton;
    private String savedPath;

    /**
     * Created during construction on the main thread, so handleMessage runs on the UI thread.
     * Message 0 only hides the loading indicator. Message 1 also returns the result and closes the
     * screen.
     */
    private Handler handler=new Handler(){
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what){
                case 0:
                    dismissLoading();
                    break;
                case 1:
                    dismissLoading();
                    returnResult();
                default:
                    break;
            }
        }
    };
    /**
     * Holds at most one entry, because it is cleared before each add.
     */
    private List<ImageRes> stickers=new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_cutout);

        Intent intent = getIntent();
        String action = intent.getAction();
        String type = intent.getType();
        if (Intent.ACTION_SEND.equals(action) && type != null) {
            // Only image MIME types are taken; a share without EXTRA_STREAM shows a warning and
            // closes the screen.
            if (type.startsWith("image/")) {
                imageUri = intent.getParcelableExtra(Intent.EXTRA_STREAM);
                if (imageUri == null) {
                    Toast.makeText(CutoutActivity.this, R.string.warning_no_image, Toast.LENGTH_LONG).show();
                    finish();
                }
            }
        } else {
            if(intent!=null){
                // Outside a share, a caller may pass the image as a string extra named "uri".
                String uri=intent.getStringExtra("uri");
                if(uri!=null){
                    imageUri=Uri.parse(uri);
                }
            }
        }

        // If permission has to be requested, views are built later in onRequestPermissionsResult,
        // or the screen finishes on denial.
        if (checkStoragePermission()) {
            initViews();
        }

    }

    @Override
    protected void onResume() {
        super.onResume();
        resetStates();
        // Reloads the image on every resume, including the return from the permission dialog.
        // cutoutLayout may still be null if views are not built yet, hence the check before
        // setEditBitmap.
        if(imageUri!=null){
            showLoading();
            BitmapLoader.loadBitmap(CutoutActivity.this, imageUri, 800, new OnBitmapLoadListener() {
                @Override
                public void onBitmapLoaded(Bitmap bitmap) {
                    dismissLoading();
                    if(cutoutLayout!=null){
                        cutoutLayout.setEditBitmap(bitmap);
                    }

                }
            });
        }
    }

    private void initViews() {
        contentLayout = (FrameLayout) findViewById(R.id.cutout_content);
        if (checkFirstRun()) {
            showGuide();
        }
        cutoutLayout = (CutoutLayout) findViewById(R.id.layout_cutout);
        FrameLayout btnBack = (FrameLayout) findViewById(R.id.btn_cutoutback);
        FrameLayout btnCutout = (FrameLayout) findViewById(R.id.btn_cutout);
        drawButton = (FrameLayout) findViewById(R.id.btn_draw);
        shapeButton = (FrameLayout) findViewById(R.id.btn_shape);
        // Ripple backgrounds apply on API 21 and up. The draw button is then given the selected
        // colour right away, because drawing is the starting mode.
        if (Build.VERSION.SDK_INT >= 21) {
            btnBack.setBackgroundResource(R.drawable.ripple_bg);
            btnCutout.setBackgroundResource(R.drawable.ripple_bg);
            drawButton.setBackgroundResource(R.drawable.ripple_bg);
            shapeButton.setBackgroundResource(R.drawable.ripple_bg);
        }
        drawButton.setBackgroundResource(R.color.cutout_btn_selected);
        drawButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Switches to drawing, slides the panel down and detaches it, so the next shape
                // tap builds a fresh panel.
                drawButton.setBackgroundResource(R.color.cutout_btn_selected);
                shapeButton.setBackgroundColor(Color.parseColor("#00000000"));
                cutoutLayout.setDraw(true);
                if (shapeLayout != null) {
                    TranslateAnimation translateAnimation = new TranslateAnimation(0, 0, 0, shapeLayout.getHeight());
                    translateAnimation.setDuration(200);
                    shapeLayout.startAnimation(translateAnimation);
                    cutoutLayout.removeView(shapeLayout);
                    shapeLayout = null;
                }
            }
        });
        shapeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                drawButton.setBackgroundColor(Color.parseColor("#00000000"));
                shapeButton.setBackgroundResource(R.color.cutout_btn_selected);
                showShapePanel();

            }
        });
        btnBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        btnCutout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Any open panel is closed before saving.
                if (shapeLayout != null) {
                    TranslateAnimation translateAnimation = new TranslateAnimation(0, 0, 0, shapeLayout.getHeight());
                    translateAnimation.setDuration(200);
                    shapeLayout.startAnimation(translateAnimation);
                    cutoutLayout.removeView(shapeLayout);
                    shapeLayout = null;
                }
                // Nothing is saved until the layout reports a cutout is ready, and the button
                // stays enabled.
                if (!cutoutLayout.isCutoutReady()) {
                    return;
                }
                // Rendering and file I/O run off the main thread; the handler brings the result
                // back to the UI thread. The button takes one tap, since the result closes the
                // screen.
                v.setEnabled(false);
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        showLoading();
                        // Recycles the earlier result before it is replaced.
                        if(cutoutBitmap!=null&&!cutoutBitmap.isRecycled()){
                            cutoutBitmap.recycle();
                            cutoutBitmap=null;
                        }
                        cutoutBitmap = cutoutLayout.getResultBitmap();
                        // Files go to external storage under the app folder plus "/diySticker",
                        // named by timestamp, for example diy_<millis>.png.
                        String folder= FolderUtil.getFolderName(getApplicationContext().getPackageName())+"/diySticker";
                        String path = Environment.getExternalStorageDirectory().getPath() + "/" + folder;
                        File dest = new File(path);
                        if (!dest.exists())
                            dest.mkdirs();
                        long time = System.currentTimeMillis();
                        String fileName = "diy_" + time + ".png";
                        savedPath = path + "/" + fileName;

                        BitmapSaver.save(savedPath,cutoutBitmap);

                        // Asks the media scanner to scan the destination directory.
                        Intent intent = new Intent(
                                Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
                        Uri docUri = Uri.fromFile(dest);
                        intent.setData(docUri);
                        getApplicationContext().sendBroadcast(intent);


                        // The sticker points both image and icon at the saved PNG. The second
                        // setName wins, giving "diySticker_diy_<millis>.png". Size is one sixth of
                        // the screen width, rounded, so 1080 gives 180.
                        ImageRes imageRes=new ImageRes();
                        imageRes.setContext(getApplicationContext());
                        imageRes.setName(fileName);
                        imageRes.setImageType(BaseRes.LocationType.CACHE);
                        imageRes.setImageFileName(savedPath);
                        imageRes.setIconFileName(savedPath);
                        imageRes.setName("diySticker_"+fileName);
                        imageRes.setSize(Math.round(ScreenUtil.getScreenWidth(getApplicationContext())/6.0f));
                        imageRes.setTime(time);
                        stickers.clear();
                        stickers.add(imageRes);

                        handler.sendEmptyMessage(1);
                    }
                }).start();

            }
        });
        // Touch movement only hides the panel and leaves it attached, so shapeLayout stays
        // non-null and showShapePanel just shows it again.
        cutoutLayout.setOnPointerMoveListener(new CutoutView.PointerMoveListener() {
            @Override
            public void onPointerMove() {
                if (shapeLayout != null && shapeLayout.getVisibility() == View.VISIBLE) {
                    TranslateAnimation translateAnimation = new TranslateAnimation(0, 0, 0, shapeLayout.getHeight());
                    translateAnimation.setDuration(200);
                    shapeLayout.startAnimation(translateAnimation);
                    shapeLayout.setVisibility(View.INVISIBLE);
                }
            }
        });
        // setLocationParam runs 350 ms later rather than during initViews.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                cutoutLayout.setLocationParam(CutoutActivity.this);
            }
        },350);
    }

    /**
     * The sticker list travels through the static StickerSwap.items as a new list; the result
     * intent itself carries no data.
     */
    public void returnResult() {
        Intent intent = new Intent();
        StickerSwap.items=new ArrayList<>(stickers);
        setResult(4097, intent);
        finish();
    }

    private void showShapePanel() {
        // On first opening, the panel is attached at the bottom, asset shape 01 is loaded as shape
        // 1, and drawing is switched off.
        if (shapeLayout == null) {
            shapeLayout = new CutoutShapeLayout(CutoutActivity.this);
            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);
            params.gravity = Gravity.BOTTOM;
            cutoutLayout.addView(shapeLayout, params);
            cutoutLayout.setShapeBitmap(BitmapUtil.loadAssetBitmap(this, "shape/res/01.png", 1), 1);
            cutoutLayout.setDraw(false);
        }
        // The panel is hidden first and slid up 100 ms later, which gives it time to be laid out
        // so getHeight supplies the slide distance.
        shapeLayout.setVisibility(View.INVISIBLE);
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // The draw or cutout button may have removed the panel meanwhile.
                if (shapeLayout == null) {
                    return;
                }
                TranslateAnimation translateAnimation = new TranslateAnimation(0, 0, shapeLayout.getHeight(), 0);
                translateAnimation.setDuration(200);
                shapeLayout.startAnimation(translateAnimation);
                shapeLayout.setVisibility(View.VISIBLE);
            }
        }, 100);

        // Shape numbers are one-based: adapter position 0 becomes shape 1, matching the default
        // set above.
        shapeLayout.setOnItemClickListener(new ShapeAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(View view, final int position) {
                ShapeRes shapeRes = (ShapeRes) view.getTag();
                cutoutLayout.setShapeBitmap(shapeRes.getAssetPath(), position + 1);
            }
        });
    }


    @Override
    protected void onDestroy() {
        super.onDestroy();
        if(cutoutBitmap!=null&&!cutoutBitmap.isRecycled()){
            cutoutBitmap.recycle();
            cutoutBitmap=null;
        }
    }

    /**
     * Dims the screen with translucent black, centres the guide image over it and hides the
     * overlay on a tap.
     */
    private void showGuide(){
        contentLayout.setVisibility(View.VISIBLE);
        ImageView imageView=new ImageView(CutoutActivity.this);
        imageView.setImageResource(R.drawable.guide);
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        params.gravity=Gravity.CENTER;
        contentLayout.addView(imageView,params);
        contentLayout.setBackgroundColor(Color.parseColor("#99000000"));
        contentLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                contentLayout.setVisibility(View.GONE);
            }
        });
    }

    /**
     * Returns true only on the first run. The flag is stored at once, so the guide appears once
     * even if the user leaves before dismissing it.
     */
    private boolean checkFirstRun(){
        String key=PreferencesUtil.getString(getApplicationContext(),"diy","first");
        if("1".equals(key)){
            return false;
        }
        markFirstRunDone();
        return true;
    }

    private void markFirstRunDone(){
        PreferencesUtil.putString(getApplicationContext(),"diy","first","1");
    }


    /**
     * Returns true when write access is granted. Otherwise it shows a toast when a rationale is
     * due, requests the permission with code 10 and returns false.
     */
    public boolean checkStoragePermission() {
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                Toast.makeText(this, "please give me the permission", Toast.LENGTH_SHORT).show();
            }
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 10);
            return false;
        }
        return true;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 10:
                // An empty result, as when the request is cancelled, counts as a denial and closes
                // the screen.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    initViews();
                } else {
                    finish();
                }
                break;
            default:
                break;
        }
    }
}
