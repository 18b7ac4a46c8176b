/*
 * Shows a KaoShi as an image tile. Initialization inflates the layout and creates a BitmapManager
 * seeded with the placeholder drawable. setUI then either shows that placeholder directly or hands
 * the URL to the manager to load into the image view. setKaoShi also goes through setUI, so it
 * expects initView to have run and the manager and image view to exist.
 */
package com.zalravio.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.zalravio.R;
import com.zalravio.model.KaoShi;
import com.zalravio.util.BitmapManager;
import com.zalravio.util.StringUtils;

public class FreeKaoShiItemView extends LinearLayout {
	private static final String TAG = FreeKaoShiItemView.class.getSimpleName();

	private Context mContext;
	private KaoShi mKaoshi;

	private ImageView mImageView;

	private BitmapManager bmpManager;
	
	public FreeKaoShiItemView(Context context) {
		super(context);
		mContext = context;
	}

	public FreeKaoShiItemView(Context context, AttributeSet attrs) {
		super(context, attrs);
		mContext = context;
	}

	public FreeKaoShiItemView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		mContext = context;
	}

	public FreeKaoShiItemView(Context context, KaoShi data) {
		super(context);
		this.mContext = context;
		this.mKaoshi = data;
		this.initView();
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		this.initView();
	}

	
	private void initView() {
		// Removes previous children, so each initialization leaves exactly one inflated tile.
		removeAllViews();

		View view = LayoutInflater.from(mContext).inflate(
				R.layout.kaoshi_item_view, null);
		addView(view);

		mImageView = (ImageView) findViewById(R.id.kaoshi_image);
		
		// Decodes the placeholder on every initialization; the new BitmapManager replaces any
		// earlier one.
		Bitmap mDefaultBmp = BitmapFactory.decodeResource(mContext.getResources(),
				R.drawable.kong);
		bmpManager = new BitmapManager(mDefaultBmp);
			
		this.setUI();
	}

	public KaoShi getKaoShi() {
		return mKaoshi;
	}

	public void setKaoShi(KaoShi kaoshi) {
		this.mKaoshi = kaoshi;
		this.setUI();
	}

	private void setUI() {
		if (mKaoshi != null) {
			final String KaoshiImageURL = mKaoshi.kaoshiImageUrl;
								
			// An empty or missing URL clears the image content and shows the placeholder as the
			// background instead of starting a load.
			if(StringUtils.isEmpty(KaoshiImageURL)){
				mImageView.setImageDrawable(null);
				mImageView.setBackgroundResource(R.drawable.kong);
			}else{
				// Fetching the image, and what is shown while it arrives, are left to
				// BitmapManager.
				bmpManager.loadBitmap(KaoshiImageURL, mImageView);
			}			
		}
	}
}
