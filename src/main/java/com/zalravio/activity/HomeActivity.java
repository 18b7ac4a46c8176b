/*
 * Shows a home screen whose tabs come from a category list loaded in the background: a ViewPager
 * with a TabPageIndicator shows pages from FragmentCategoryAdapter. onCreate builds the views,
 * shows a spinner dialog and hands getCategoryListRunnable to ThreadPoolWrap's pool. The runnable
 * downloads and parses the list, then posts SUCCEED, FAILED or CONNECT_ERROR to mHandler, which
 * runs on the main thread and updates the views. One list, mCateLists, is read by the pager
 * adapter, the indicator listener and the popup grid, and the code treats index i in it as page i.
 * Tapping the failure view repeats the load, and the category button opens a grid that jumps to
 * the chosen tab.
 */
package com.zalravio.activity;

import android.app.ProgressDialog;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.zalravio.R;
import com.zalravio.adapter.FragmentCategoryAdapter;
import com.zalravio.http.HttpDownload;
import com.zalravio.http.HttpDownloadException;
import com.zalravio.http.ThreadPoolWrap;
import com.zalravio.json.CategoryParser;
import com.zalravio.model.CategeryBean;
import com.zalravio.util.TripleDES;
import com.zalravio.util.Utils;
import com.zalravio.indicator.TabPageIndicator;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

public class HomeActivity extends FragmentActivity {

    private ViewPager mViewPager;
    private TabPageIndicator mTabIndicator;
    /**
     * The one list instance shared by the pager adapter, the popup grid and the listeners; it is
     * never reassigned, only cleared and refilled on the main thread.
     */
    private List<CategeryBean> mCateLists = new ArrayList<CategeryBean>();

    private FragmentCategoryAdapter mFragmentCategoryAdapter;

    private ImageButton mImageButton;//分科按钮
    private TextView mFailView;
    private RelativeLayout mRelativeLayout;


    ViewPager.OnPageChangeListener onPageChangeListener = new ViewPager.OnPageChangeListener() {

        @Override
        public void onPageSelected(int arg0) {
            Log.e("ddddd", "====arg0=== " + arg0);

            // Sets the flag for the selected page and clears it for every other entry, so exactly
            // one bean is checked afterwards; selecting page 2 of 4 leaves false, false, true,
            // false. The popup grid reads these flags to pick each cell's style.
            for (int i = 0; i < mCateLists.size(); i++) {
                if (i == arg0) {
                    mCateLists.get(i).isChecked = true;
                } else {
                    mCateLists.get(i).isChecked = false;
                }
            }
        }

        @Override
        public void onPageScrolled(int arg0, float arg1, int arg2) {
        }

        @Override
        public void onPageScrollStateChanged(int arg0) {
        }
    };


    private View.OnClickListener onClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // The listener is only attached to the category button, so other ids fall through to
            // default.
            switch (v.getId()) {
                case R.id.category: {
                    showPopupWindow(v);
                    break;
                }
                default: {
                    break;
                }
            }
        }
    };


    //LoadingDialog
    private ProgressDialog mProgressDialog;

    /**
     * The worker sends CONNECT_ERROR when it catches an exception, FAILED when parsing yields no
     * categories, and SUCCEED with the parsed list in msg.obj.
     */
    private static final int CONNECT_ERROR = 0;
    private static final int SUCCEED = 1;
    private static final int FAILED = 2;

    /**
     * The handler is built during field setup, which happens on the main thread, so handleMessage
     * runs there and may touch views; the worker thread only posts messages.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case CONNECT_ERROR:
                    mFailView.setVisibility(View.VISIBLE);
                    cancelProgressDialog();

                    // After a connection error the toast appears only when Utils.isNetConnected
                    // reports no network; otherwise only the failure view is shown.
                    if (!Utils.isNetConnected(HomeActivity.this)) {
                        Toast.makeText(HomeActivity.this, R.string.notice_network_error, Toast.LENGTH_SHORT).show();
                    }
                    break;

                case SUCCEED:
                    mFailView.setVisibility(View.GONE);
                    cancelProgressDialog();

                    // mCateLists is the same list instance the pager adapter and grid adapter
                    // read, so it is refilled in place, here on the main thread.
                    if (mCateLists.size() > 0) {
                        mCateLists.clear();
                    }
                    mCateLists.addAll((List<CategeryBean>) msg.obj);

                    // The adapter is given the refilled list again, and the indicator is then told
                    // to rebuild its tabs from the new contents.
                    mFragmentCategoryAdapter.setCategoryList(mCateLists, true, true, 2);
                    mTabIndicator.notifyDataSetChanged();

                    break;

                case FAILED:
                    mFailView.setVisibility(View.VISIBLE);
                    cancelProgressDialog();

                    // The worker stores the parser's error text under this key; when that text is
                    // null or empty, a fixed fallback message is shown instead.
                    String msgString = msg.getData().getString("ERROR_MSG_KEY");
                    if (TextUtils.isEmpty(msgString)) {
                        msgString = "请求数据加载失败";
                    }
                    Toast.makeText(HomeActivity.this, msgString, Toast.LENGTH_SHORT).show();
                    break;

                default:
                    break;
            }
        }
    };


    /**
     * Runs on a pool thread. It URL-encodes the query "Action=GetNewClass_2016", passes it through
     * TripleDES.keyEncrypt and inserts the result into the free_course format string to form the
     * request URL. The body is then parsed, and the result reaches the UI only through mHandler.
     */
    private Runnable getCategoryListRunnable = new Runnable() {
        @Override
        public void run() {
            try {
                StringBuilder valueBuilder = new StringBuilder();
                valueBuilder.append("Action=GetNewClass_2016");
                String uris = String.format(HomeActivity.this.getString(R.string.free_course), TripleDES.keyEncrypt(URLEncoder.encode(valueBuilder.toString())));
                HttpDownload downloader = new HttpDownload(uris);
                String dataString = downloader.getContent();

                CategoryParser categoryParser = new CategoryParser();
                List<CategeryBean> categoryList = categoryParser.parseCategery(dataString);


                // A null or empty parse result counts as a failure, so SUCCEED always carries at
                // least one category.
                if (categoryList != null && categoryList.size() > 0) {
                    mHandler.obtainMessage(SUCCEED, categoryList).sendToTarget();
                } else {
                    Message msg = mHandler.obtainMessage(FAILED);
                    msg.getData().putString("ERROR_MSG_KEY", categoryParser.getErrorMsg());
                    msg.sendToTarget();
                }
            } catch (MalformedURLException e) {
                e.printStackTrace();
                mHandler.obtainMessage(CONNECT_ERROR).sendToTarget();
            } catch (IOException e) {
                e.printStackTrace();
                mHandler.obtainMessage(CONNECT_ERROR).sendToTarget();
            } catch (HttpDownloadException e) {
                e.printStackTrace();
                mHandler.obtainMessage(CONNECT_ERROR).sendToTarget();
            }
        }
    };


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_home);

        initView();

        // The dialog is shown before the task is submitted, so whichever message arrives has a
        // dialog for cancelProgressDialog to close.
        this.showProcessDialog();

        ThreadPoolWrap.getThreadPool().executeTask(getCategoryListRunnable);
    }


    private void initView() {
        mRelativeLayout = (RelativeLayout) findViewById(R.id.free_title_container);
        mViewPager = (ViewPager) findViewById(R.id.pager);
        mTabIndicator = (TabPageIndicator) findViewById(R.id.indicator);

        mFragmentCategoryAdapter = new FragmentCategoryAdapter(getSupportFragmentManager());
        // The adapter gets the list while it is still empty; because the same instance is later
        // refilled in place, the adapter sees the loaded categories.
        mFragmentCategoryAdapter.setCategoryList(mCateLists, true, false, 0);
        mViewPager.setAdapter(mFragmentCategoryAdapter);
        mTabIndicator.setViewPager(mViewPager);
        // The page listener is registered through the indicator rather than directly on the pager.
        mTabIndicator.setOnPageChangeListener(onPageChangeListener);

        mImageButton = (ImageButton) this.findViewById(R.id.category);
        mImageButton.setOnClickListener(onClick);

        this.mFailView = (TextView) this.findViewById(R.id.failed_view);

        // Retry shows a new dialog and resubmits the same runnable; the failure view is hidden
        // again only when a SUCCEED message arrives.
        this.mFailView.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                showProcessDialog();
                ThreadPoolWrap.getThreadPool().executeTask(getCategoryListRunnable);
            }
        });

    }

    private void showPopupWindow(View view) {
        final View contentView = LayoutInflater.from(this).inflate(R.layout.pop_up_window, null);

        // A fresh popup is built on every call, full screen and focusable because the last
        // argument is true.
        final PopupWindow popupWindow = new PopupWindow(contentView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, true);
        popupWindow.setTouchable(true);
        // When the finger lifts below the panel's bottom edge the popup closes. With a bottom of
        // 600 px, lifting at y = 750 dismisses it, while y = 400 leaves it open. Returning false
        // lets the touch continue to normal dispatch, so grid taps still work.
        popupWindow.setTouchInterceptor(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                View panelView = contentView.findViewById(R.id.panel);
                int bottom = panelView.getBottom();
                int y = (int) event.getY();
                int action = event.getAction();
                if (action == MotionEvent.ACTION_UP) {
                    if (y > bottom) {
                        popupWindow.dismiss();
                    }
                }
                return false;
            }
        });
        // 必须设置，否则点击外面，pop无法消失
        ColorDrawable dw = new ColorDrawable(0x66000000);
        popupWindow.setBackgroundDrawable(dw);
        GridView gridView = (GridView) contentView.findViewById(R.id.popup_gridView);
        // The adapter reads mCateLists directly, so each opening reflects the current checked
        // flags.
        GridViewAdapter adapter = new GridViewAdapter();
        gridView.setAdapter(adapter);
        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
                // The grid position is the list index, so the tap looks up that item's ID and
                // changeTabAbility searches the same list for it.
                changeTabAbility(mCateLists.get(arg2).categeryID);
                popupWindow.dismiss();

            }
        });
        ImageView close = (ImageView) contentView.findViewById(R.id.close);
        close.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                popupWindow.dismiss();
            }
        });
        // 显示popupWindow控件在标题栏的下面
        popupWindow.showAsDropDown(mRelativeLayout);
    }

    /**
     * Does a linear search for the first category with this ID and selects its index on the
     * indicator. When IDs repeat, the earliest match wins, and an unknown ID leaves the current
     * tab unchanged.
     */
    public void changeTabAbility(int categoryID) {
        int size = mCateLists.size();
        for (int i = 0; i < size; i++) {
            CategeryBean cate = mCateLists.get(i);
            if (cate.categeryID == categoryID) {
                mTabIndicator.setCurrentItem(i);
                break;
            }
        }
    }

    private void showProcessDialog() {
        // A new dialog is created on every call, including retries, and the field then points to
        // it.
        this.mProgressDialog = new ProgressDialog(this);
        this.mProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        this.mProgressDialog.setMessage(this.getString(R.string.loading));
        this.mProgressDialog.setIndeterminate(false);
        // The dialog is cancelable, so the user can dismiss it while the load keeps running.
        this.mProgressDialog.setCancelable(true);
        this.mProgressDialog.show();
    }


    private void cancelProgressDialog() {
        try {
            // The dialog is cancelled only when it exists and is showing, and the field is then
            // cleared. Any exception thrown by cancel is swallowed.
            if (this.mProgressDialog != null && this.mProgressDialog.isShowing()) {
                this.mProgressDialog.cancel();
                this.mProgressDialog = null;
            }
        } catch (Exception e) {

        }
    }

    /**
     * GridView适配器
     */
    class GridViewAdapter extends BaseAdapter {

        /**
         * Cells are recycled through a ViewHolder stored in the view's tag, and the text and style
         * are set again each time. A checked bean gets the focus colour and checked background,
         * and every other bean gets the normal colour and background.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder viewHolder = null;
            if (convertView == null) {
                viewHolder = new ViewHolder();
                convertView = LayoutInflater.from(HomeActivity.this).inflate(R.layout.item_popup_gridview, parent, false);
                viewHolder.textView = (TextView) convertView.findViewById(R.id.subject_name);
                convertView.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder) convertView.getTag();
            }
            viewHolder.textView.setText(mCateLists.get(position).categeryName);

            Log.e("ddddd", "====isChecked===" + position + mCateLists.get(position).isChecked);


            CategeryBean bean = mCateLists.get(position);
            if (bean.isChecked) {
                viewHolder.textView.setTextColor(HomeActivity.this.getResources().getColor(R.color.home_tab_focus_color));
                viewHolder.textView.setBackgroundResource(R.drawable.home_category_item_bg_checked);
            } else {
                viewHolder.textView.setTextColor(HomeActivity.this.getResources().getColor(R.color.home_tab_normal_color));
                viewHolder.textView.setBackgroundResource(R.drawable.home_category_item_bg_normal);
            }

            return convertView;
        }

        @Override
        public long getItemId(int position) {
            // The item ID is the position itself, matching the index-based lookups elsewhere.
            return position;
        }

        @Override
        public Object getItem(int position) {
            return mCateLists.get(position);
        }

        @Override
        public int getCount() {
            // The count comes from the shared list, so the grid shows every category currently
            // loaded.
            return mCateLists.size();
        }

        class ViewHolder {
            TextView textView;
        }
    }


}
