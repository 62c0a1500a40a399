/*
 * Groups a bookmark's items into buckets by day, month or soccer round, or into no buckets, and
 * shows one bucket at a time under a date-selector header row. updateAvailableItems reads the
 * bookmark from ItemsDataCache, sorts it, fills mBuckets, picks the starting bucket and a header
 * style, then fills mItems with the header item followed by that bucket's items. getView draws the
 * header as radio tabs, arrows, a spinner or a plain separator. Every header listener goes through
 * updateItemsFromBucket, which swaps the bucket's items into mItems and asks the parent adapter to
 * refresh. mDatePosition is the cursor into mBuckets shared by all of these.
 */
package com.handmark.mpp.widget;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;

import com.handmark.mpp.data.AdvertisingCache;
import com.handmark.mpp.data.BaseItem;
import com.handmark.mpp.data.BookmarkItem;
import com.handmark.mpp.data.ItemsDataCache;
import com.handmark.mpp.data.sports.soccer.SoccerEvent;
import com.handmark.mpp.debug.Diagnostics;
import com.handmark.mpp.goal.R;
import com.handmark.mpp.util.Utils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

public class SportsAdapter extends BaseItemsAdapter {
    /**
     * One of the BUCKET_BY_* values; the constructor overwrites this default with the caller's
     * value.
     */
    protected int mBucketType = BUCKET_BY_DAY;
    private static final String TAG = "mpp:SportsScoresAdapter";

    public final static int BUCKET_BY_NONE = 0;
    public final static int BUCKET_BY_DAY = 1;
    public final static int BUCKET_BY_MONTH = 2;
    public final static int BUCKET_BY_ROUND = 3;
    /**
     * updateAvailableItems has no branch for this value, so with it no item is put into a bucket
     * or into mItems.
     */
    public final static int BUCKET_BY_OUTCOME = 4;

    /**
     * Bundle key under which only mDatePosition is saved and restored.
     */
    protected static final String BUCKET_POSITION = "BucketPosition";
    /**
     * Id of the ListActionItem that getView draws as the selector and that updateItemsFromBucket
     * keeps at the head of mItems.
     */
    protected static final String ACTION_DATE_SELECTOR = "ActionDateSelector";
    /**
     * Id of a header row that getView draws with the group_separator layout, showing the item's
     * own Label.
     */
    protected static final String ACTION_GROUP_HDR = "ActionGroupHeader";

    /**
     * Index into mBuckets of the bucket shown; -1 while a rebuild is choosing one, then forced to
     * 0 if still unchosen.
     */
    protected int mDatePosition;
    /**
     * Header style: 0 radio tabs for 2 or 3 buckets, 1 arrows for a single non-month bucket or 4
     * to 7 buckets, 2 spinner for 8 or more, 3 plain separator for a single month bucket.
     */
    protected int mDateSelector;
    /**
     * Stays null until the first updateAvailableItems, which replaces it with a new list on each
     * rebuild.
     */
    protected ArrayList<DateBucket> mBuckets;

    public SportsAdapter(Context ctx, String bookmarkId,
            BaseAdapter parentAdapter, int no_items_stringId, int nBucketType) {
        // A zero message id falls back to R.string.no_scores.
        super(ctx, bookmarkId, parentAdapter,
                no_items_stringId != 0 ? no_items_stringId : R.string.no_scores);

        mBucketType = nBucketType;
    }

    AdapterView.OnItemSelectedListener onItemSelectedListener = new AdapterView.OnItemSelectedListener() {
        public void onItemSelected(AdapterView<?> parent, View v, int pos, long id) {
            // Spinner positions match bucket indexes because DateAdapter adds labels in mBuckets
            // order.
            updateItemsFromBucket(pos);
        }

        public void onNothingSelected(AdapterView<?> arg0) {
        }
    };

    RadioGroup.OnCheckedChangeListener onCheckedChangeListener = new RadioGroup.OnCheckedChangeListener() {
        public void onCheckedChanged(RadioGroup group, int checkedId) {
            // Tabs tab0 to tab2 map to buckets 0 to 2; any other id is ignored.
            switch (checkedId) {
            case R.id.tab0:
                updateItemsFromBucket(0);
                break;
            case R.id.tab1:
                updateItemsFromBucket(1);
                break;
            case R.id.tab2:
                updateItemsFromBucket(2);
                break;
            default:
                break;
            }
        }
    };

    View.OnClickListener onClickLeftArrow = new View.OnClickListener() {
        public void onClick(View v) {
            // Stops at the first bucket even if the arrow is clicked while disabled.
            if (mDatePosition > 0) {
                updateItemsFromBucket(mDatePosition - 1);
            }
        }
    };

    View.OnClickListener onClickRightArrow = new View.OnClickListener() {
        public void onClick(View v) {
            // Stops at the last bucket; with 5 buckets a click at position 4 does nothing.
            if (mDatePosition < (mBuckets.size() - 1)) {
                updateItemsFromBucket(mDatePosition + 1);
            }
        }
    };

    @Override
    public void onSaveInstanceState(Bundle outState) {
        outState.putInt(BUCKET_POSITION, mDatePosition);
    }

    @Override
    public void onRestoreInstanceState(Bundle savedState) {
        // Bundle.getInt gives 0 when the key is absent; updateItemsFromBucket then ignores an
        // unchanged position and sends a position at or past the end to 0.
        int pos = savedState.getInt(BUCKET_POSITION);
        updateItemsFromBucket(pos);
    }

    @Override
    public int getBucketCount() {
        // Reports 0 before the first rebuild, while mBuckets is still null.
        return mBuckets != null ? mBuckets.size() : 0;
    }

    @Override
    public int getBucketItemsCount(int bucketpos) {
        // A bucket position at or past the end, or a null list, gives 0.
        if ((mBuckets != null) && (bucketpos < mBuckets.size())) {
            DateBucket bkt = mBuckets.get(bucketpos);
            if (bkt.Items != null) {
                return bkt.Items.size();
            }
        }
        return 0;
    }

    @Override
    public Object getBucketItem(int bucketpos, int index) {
        if ((mBuckets != null) && (bucketpos < mBuckets.size())) {
            DateBucket bkt = mBuckets.get(bucketpos);
            if (bkt.Items != null) {
                return bkt.Items.get(index);
            }
        }
        return null;
    }

    /**
     * Builds a comma-separated list of item ids, e.g. items with ids a and b give "a,b"; entries
     * that are not BaseItem, such as ads or the header, are skipped.
     */
    @Override
    public String getItemsOrder() {
        StringBuilder sbOrder = new StringBuilder();
        ArrayList<Object> items;
        // While mDatePosition is -1 or past the end, the flat mItems list is read instead of a
        // bucket.
        if ((mDatePosition >= 0) && (mDatePosition < mBuckets.size())) {
            DateBucket bucket = mBuckets.get(mDatePosition);
            items = bucket.Items;
        } else {
            items = mItems;
        }

        for (Object item: items) {
            if (item instanceof BaseItem) {
                BaseItem sItem = (BaseItem)item;
                if (sbOrder.length() > 0)
                    sbOrder.append(",");
                sbOrder.append(sItem.getId());
            }
        }
        return sbOrder.toString();
    }

    @Override
    public boolean usesCustomSort() {
        // Tells the base adapter that onSortItems, not a default order, decides item order.
        return true;
    }

    protected void onSortItems(List<BaseItem> items) {
        // Only the day, month and round modes are sorted oldest first; the other modes keep the
        // bookmark's own order.
        if ((mBucketType == BUCKET_BY_DAY) || (mBucketType == BUCKET_BY_MONTH) || (mBucketType == BUCKET_BY_ROUND)) {
            Collections.sort(items, new SortChron());
        }
    }

    @Override
    public void updateAvailableItems(boolean bRefreshData, boolean bInsertAds) {
        // -1 means no earlier position to restore after the rebuild.
        int saveDatePosition = -1;
        // mAds is refilled from the current mItems only on a refresh, so insertAds can reuse those
        // ads after mItems is cleared.
        mAds.clear();
        if (bRefreshData) {
            saveDatePosition = mDatePosition;
            // Save offset of ads before we clear
            for (Object item : mItems) {
                if (item instanceof AdvertisingCache.AdvertisingItem) {
                    mAds.add((AdvertisingCache.AdvertisingItem)item);
                }
            }
        }

        if (mBuckets != null)
            mBuckets.clear();

        mBuckets = new ArrayList<DateBucket>();
        mContentItemCount = 0;
        mItems.clear();

        Diagnostics.d(TAG, "update Available items:" + mBookmarkId);
        BookmarkItem bItem = ItemsDataCache.getInstance().getBookmarkItemById(
                mBookmarkId);
        if (bItem != null) {
            List<BaseItem> stories = bItem.getItems();
            // Starting value that the first item's day or month is compared against.
            Date curDate = Utils.MaximumDate;
            DateBucket bucket = null;
            // Empty starting round name that the first item's round is compared against.
            String curRound = "";
            boolean bDaySelected = false;
            mDatePosition = -1;

            int count = stories.size();
            // The count is taken before sorting; sorting does not change the size.
            onSortItems(stories);

            // Since items arrive sorted, each day or month bucket gets a run of neighbouring
            // items, and a bucket opens only when the date differs from the previous bucket's
            // date.
            for (int i = 0; i < count; i++) {
                Object item = stories.get(i);
                if (item instanceof BaseItem) {
                    BaseItem sItem = (BaseItem) item;
                    Date dt = new Date(sItem.getTimestampLong());
                    if (mBucketType == BUCKET_BY_DAY) {
                        // Choice of bucket: today wins; each past day is chosen as it is met; the
                        // first future day is chosen only if no day was chosen yet. With past Mon
                        // and Tue, future Thu and Fri and nothing today: Mon gives 0, Tue 1, Thu 2
                        // and sets the flag, Fri is skipped, so 2 is shown.
                        if (!Utils.isSameDay(curDate, dt)) {
                            bucket = new DateBucket();
                            if (Utils.isToday(dt)) {
                                bucket.Label = mContext.getString(R.string.today);
                                mDatePosition = mBuckets.size();    // select
                                bDaySelected = true;
                            } else {
                                if (Utils.isDayPast(dt)) {
                                    mDatePosition = mBuckets.size();    // select
                                } else {
                                    // Past days do not set the flag, so a later future day still
                                    // overrides them.
                                    if (!bDaySelected) {
                                        mDatePosition = mBuckets.size();
                                        bDaySelected = true;
                                    }
                                }
                                bucket.Label = Utils.formatDateSeparator(mContext, dt);
                            }
                            Diagnostics.i(TAG, "New BUCKET = " + bucket);

                            mBuckets.add(bucket);
                            curDate = dt;
                        }
                    } else if (mBucketType == BUCKET_BY_MONTH) {
                        if (!Utils.isSameMonth(curDate, dt)) {
                            bucket = new DateBucket();
                            // The current month or any past month is chosen as met; in sorted
                            // order this ends on the current month, else the latest past month,
                            // else stays -1.
                            if (Utils.isThisMonth(dt)) {
                                mDatePosition = mBuckets.size();
                            } else if (Utils.isDayPast(dt)) {
                                mDatePosition = mBuckets.size();    // select
                            }
                            bucket.Label = Utils.formatDateSeparatorByMonth(mContext, dt);
                            Diagnostics.i(TAG, "New BUCKET = " + bucket);

                            mBuckets.add(bucket);
                            curDate = dt;
                        }
                    } else if (mBucketType == BUCKET_BY_ROUND) {
                        // Items whose content is not a SoccerEvent keep the bucket of the item
                        // before them, or go nowhere if no bucket exists yet.
                        Object so = sItem.getParsedContent();
                        if (so instanceof SoccerEvent) {
                            SoccerEvent event = (SoccerEvent)so;
                            if (event != null) {
                                String round = event.getRound();
                                if (!curRound.equals(round)) {
                                    // getBucket reuses a bucket with the same label, so a round
                                    // seen again after another round appends to its earlier
                                    // bucket.
                                    bucket = getBucket(round);
                                    bucket.Label = round;
                                    curRound = round;
                                }
                            }
                        }
                    } else if (mBucketType == BUCKET_BY_NONE) {
                        // In this mode bucket stays null and mBuckets stays empty, so no selector
                        // header is added.
                        mItems.add(sItem);
                    }

                    // For day and month modes this is the most recently opened bucket.
                    if (bucket != null) {
                        Diagnostics.i(TAG, dt.toLocaleString() + " " + sItem);
                        bucket.Items.add(sItem);
                    }
                }
            }

            if (mBuckets.size() > 0) {
                // Examples: 1 month bucket gives style 3, 2 buckets style 0, 5 buckets style 1, 10
                // buckets style 2.
                if (mBuckets.size() == 1) {
                    if (mBucketType == BUCKET_BY_MONTH) {
                        mDateSelector = 3;
                    } else {
                        mDateSelector = 1;
                    }
                } else if (mBuckets.size() <= 3) {
                    mDateSelector = 0;
                } else if (mBuckets.size() <= 7) {
                    mDateSelector = 1;
                } else {
                    mDateSelector = 2;
                }

                // On a refresh the user's bucket survives if it is still in range, overriding the
                // default chosen above.
                if ((saveDatePosition != -1) && (saveDatePosition < mBuckets.size()))
                    mDatePosition = saveDatePosition;

                if (mDatePosition == -1)
                    mDatePosition = 0;

                //add header
                mItems.add(new ListActionItem(mBookmarkId, ACTION_DATE_SELECTOR, "", -1));
                // The header goes first so updateItemsFromBucket finds it in the leading run it
                // keeps.
                mItems.addAll(mBuckets.get(mDatePosition).Items);
            }

            // Counts the header and bucket items, before ads or a no-data row are added.
            mContentItemCount = mItems.size();

            // Checked again after the hook, so the no-data row is added only if mItems is still
            // empty.
            if (mItems.size() == 0) {
                onEmptyBookmarkItem();
            }

            if (mItems.size() == 0) {
                ListActionItem actionNoData = new ListActionItem(mBookmarkId, "ActionNoData", mContext
                        .getResources().getString(mNoItemsStringId), -1);
                mItems.add(actionNoData);
            }

            // Ads go back in when earlier ones were saved or the caller asks for them.
            if (((mAds.size() > 0) || bInsertAds)) {
                insertAds();
            }
        } else {
            // With no bookmark, mItems and mBuckets stay empty and no no-data row is added.
            Diagnostics.e(TAG, "folder unavailable:" + mBookmarkId);
        }

    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View newView = null;
        Object item = getItem(position);

        // Only action items with the selector or group-header id get a custom view; everything
        // else falls through to super.getView.
        if (item instanceof ListActionItem) {
            ListActionItem lItem = (ListActionItem) item;
            if (lItem.Id.equals(ACTION_DATE_SELECTOR)) {
                // mDatePosition must index a bucket here; the header is added only when mBuckets
                // is non-empty.
                DateBucket bucket = mBuckets.get(mDatePosition);

                if (mDateSelector == 0) {
                    // A recycled row is reused only when its root id matches this style's layout,
                    // since the list may hand back a row of another layout.
                    if (convertView != null && convertView.getId() == R.id.date_selector_0) {
                        newView = convertView;
                    } else {
                        newView = mLayoutInflater.inflate(R.layout.date_selector_0, null);
                    }
                    RadioGroup group = (RadioGroup) newView;
                    group.setOnCheckedChangeListener(onCheckedChangeListener);

                    RadioButton btn0 = (RadioButton) newView.findViewById(R.id.tab0);
                    RadioButton btn1 = (RadioButton) newView.findViewById(R.id.tab1);
                    RadioButton btn2 = (RadioButton) newView.findViewById(R.id.tab2);

                    // Style 0 covers 2 or 3 buckets; with 2 the third tab is hidden.
                    if (mBuckets.size() == 2) {
                        DateBucket bkt0 = mBuckets.get(0);
                        DateBucket bkt1 = mBuckets.get(1);

                        // With a label the icon sits left of the text; with an empty label it sits
                        // above the button.
                        if (bkt0.Label.length() > 0) {
                            if (bkt0.IconResId > 0) {
                                btn0.setCompoundDrawablesWithIntrinsicBounds(
                                        bkt0.IconResId, 0, 0, 0);
                            }
                            btn0.setText(bkt0.Label);
                        } else {
                            if (bkt0.IconResId > 0) {
                                btn0.setCompoundDrawablesWithIntrinsicBounds(
                                        0, bkt0.IconResId, 0, 0);
                            }
                        }

                        if (bkt1.Label.length() > 0) {
                            if (bkt1.IconResId > 0) {
                                btn1.setCompoundDrawablesWithIntrinsicBounds(
                                        bkt1.IconResId, 0, 0, 0);
                            }
                            btn1.setText(bkt1.Label);
                        } else {
                            if (bkt1.IconResId > 0) {
                                btn1.setCompoundDrawablesWithIntrinsicBounds(
                                        0, bkt1.IconResId, 0, 0);
                            }
                        }

                        btn2.setVisibility(View.GONE);
                    } else if (mBuckets.size() == 3) {
                        DateBucket bkt0 = mBuckets.get(0);
                        DateBucket bkt1 = mBuckets.get(1);
                        DateBucket bkt2 = mBuckets.get(2);
                        // The third tab is shown again because a recycled row may have hidden it.
                        btn2.setVisibility(View.VISIBLE);

                        if (bkt0.Label.length() > 0) {
                            if (bkt0.IconResId > 0) {
                                btn0.setCompoundDrawablesWithIntrinsicBounds(
                                        bkt0.IconResId, 0, 0, 0);
                            }
                            btn0.setText(bkt0.Label);
                        } else {
                            if (bkt0.IconResId > 0) {
                                btn0.setCompoundDrawablesWithIntrinsicBounds(
                                        0, bkt0.IconResId, 0, 0);
                            }
                        }

                        if (bkt1.Label.length() > 0) {
                            if (bkt1.IconResId > 0) {
                                btn1.setCompoundDrawablesWithIntrinsicBounds(
                                        bkt1.IconResId, 0, 0, 0);
                            }
                            btn1.setText(bkt1.Label);
                        } else {
                            if (bkt1.IconResId > 0) {
                                btn1.setCompoundDrawablesWithIntrinsicBounds(
                                        0, bkt1.IconResId, 0, 0);
                            }
                        }

                        if (bkt2.Label.length() > 0) {
                            if (bkt2.IconResId > 0) {
                                btn2.setCompoundDrawablesWithIntrinsicBounds(
                                        bkt2.IconResId, 0, 0, 0);
                            }
                            btn2.setText(bkt2.Label);
                        } else {
                            if (bkt2.IconResId > 0) {
                                btn2.setCompoundDrawablesWithIntrinsicBounds(
                                        0, bkt2.IconResId, 0, 0);
                            }
                        }
                    }

                    // Checking a tab fires onCheckedChangeListener, which does nothing because the
                    // position is unchanged.
                    switch (mDatePosition) {
                    case 0:
                        btn0.setChecked(true);
                        break;
                    case 1:
                        btn1.setChecked(true);
                        break;
                    case 2:
                        btn2.setChecked(true);
                        break;
                    default:
                        break;
                    }
                } else if (mDateSelector == 1) {
                    if (convertView != null && convertView.getId() == R.id.date_selector_1) {
                        newView = convertView;
                    } else {
                        newView = mLayoutInflater.inflate(R.layout.date_selector_1, null);
                    }

                    ImageView arrLeft = (ImageView) newView.findViewById(R.id.left_icon);
                    ImageView arrRight = (ImageView) newView.findViewById(R.id.right_icon);

                    // Icon and label are set only when present, so a recycled row keeps its old
                    // icon or text otherwise.
                    if (bucket.IconResId > 0) {
                        ImageView iv = (ImageView) newView.findViewById(R.id.icon);
                        if (iv != null) {
                            iv.setImageResource(bucket.IconResId);
                        }
                    }

                    if (bucket.Label.length() > 0) {
                        TextView tv = (TextView) newView.findViewById(R.id.label);
                        tv.setText(bucket.Label);
                    }

                    // With one bucket there is nowhere to move, so arrows and separators are
                    // hidden.
                    if (mBuckets.size() == 1) {
                        arrLeft.setVisibility(View.GONE);
                        arrRight.setVisibility(View.GONE);

                        View sep = newView.findViewById(R.id.left_separator);
                        sep.setVisibility(View.GONE);
                        sep = newView.findViewById(R.id.right_separator);
                        sep.setVisibility(View.GONE);
                    } else {
                        arrLeft.setVisibility(View.VISIBLE);
                        arrRight.setVisibility(View.VISIBLE);
                        newView.findViewById(R.id.left_separator).setVisibility(View.VISIBLE);
                        newView.findViewById(R.id.right_separator).setVisibility(View.VISIBLE);
                        arrLeft.setOnClickListener(onClickLeftArrow);
                        // Enabled state mirrors the bounds that the arrow listeners check again on
                        // click.
                        arrLeft.setEnabled(mDatePosition != 0);

                        arrRight.setOnClickListener(onClickRightArrow);
                        arrRight.setEnabled(mDatePosition < (mBuckets.size() - 1));
                    }
                } else if (mDateSelector == 2) {
                    Spinner spinner = null;
                    if (convertView != null && convertView.getId() == R.id.date_selector_2) {
                        newView = convertView;
                        spinner = (Spinner) newView.findViewById(R.id.date_spinner);
                        spinner.setAdapter(new DateAdapter(mContext));
                    } else {
                        // The listener is set only on a fresh inflate. A reused spinner gets
                        // its labels rebuilt from the current buckets.
                        newView = mLayoutInflater.inflate(R.layout.date_selector_2, null);
                        spinner = (Spinner) newView.findViewById(R.id.date_spinner);
                        spinner.setOnItemSelectedListener(onItemSelectedListener);
                        spinner.setAdapter(new DateAdapter(mContext));
                    }
                    // Shows the current bucket; the resulting selection callback does nothing
                    // since the position is unchanged.
                    spinner.setSelection(mDatePosition);
                } else if (mDateSelector == 3) {
                    if (convertView != null && convertView.getId() == R.id.group_separator) {
                        newView = convertView;
                    } else {
                        LayoutInflater layout = LayoutInflater.from(mContext);
                        newView = layout.inflate(R.layout.group_separator, null);
                    }

                    // Style 3 is chosen only with a single bucket, so the first bucket is the one
                    // shown.
                    if (mBuckets.get(0).IconResId > 0) {
                        ImageView iv = (ImageView) newView.findViewById(R.id.group_icon);
                        iv.setImageResource(mBuckets.get(0).IconResId);
                    }

                    if (mBuckets.get(0).Label.length() > 0) {
                        TextView tv = (TextView) newView.findViewById(R.id.group_label);
                        tv.setText(mBuckets.get(0).Label);
                    }
                }
            } else if (lItem.Id.equals(ACTION_GROUP_HDR)) {
                if (convertView != null && convertView.getId() == R.id.group_separator) {
                    newView = convertView;
                } else {
                    LayoutInflater layout = LayoutInflater.from(mContext);
                    newView = layout.inflate(R.layout.group_separator, null);
                }

                TextView tv = (TextView) newView.findViewById(R.id.group_label);
                tv.setText(lItem.Label);
            }
        }

        if (newView == null) {
            // Rows not handled above, including items of the bucket, use the base adapter's views.
            newView = super.getView(position, convertView, parent);
        }

        return newView;
    }

    private void updateItemsFromBucket(int position) {
        // An unchanged position returns early, which stops setChecked and setSelection in getView
        // from rebuilding the list again.
        if (position == mDatePosition)
            return;

        if (mBuckets.isEmpty())
            return;

        // A position at or past the end falls back to bucket 0 with a warning.
        if (position >= mBuckets.size()) {
            Diagnostics.w(TAG, "Invalid Date Position selected, setting to 0.");
            position = 0;
        }

        ItemsDataCache.getInstance().addT0(mBookmarkId);

        mDatePosition = position;
        ArrayList<Object> temp = new ArrayList<Object>();

        // Keeps the leading run of ads and the selector header and stops at the first other item.
        // From [ad, header, s1, ad, s2] only [ad, header] is kept; other action items in that run
        // are dropped.
        for (Object item : mItems) {
            if (item instanceof AdvertisingCache.AdvertisingItem) {
                temp.add(item);
            } else if (item instanceof ListActionItem) {
                ListActionItem lai = (ListActionItem)item;
                if (lai.Id.equals(ACTION_DATE_SELECTOR)) {
                    temp.add(item);
                }
            } else {
                break;
            }
        }

        mItems.clear();
        mItems.addAll(temp);
        mItems.addAll(mBuckets.get(mDatePosition).Items);
        // Unlike in updateAvailableItems, this count includes the ads kept at the head.
        mContentItemCount = mItems.size();

        // mParentAdapter must be a ContentLayoutAdapter here, or the cast throws; offsets are
        // refreshed only after mItems has been replaced.
        ContentLayoutAdapter pAdapter = (ContentLayoutAdapter) mParentAdapter;
        pAdapter.refreshAdapterOffsets();
        initHandler();
        onChange();
    }

    // for soccers only
    private DateBucket getBucket(String bucketName) {
        DateBucket bucket;

        // Linear search by label; a new bucket starts with an empty label, so the caller must set
        // Label before the next lookup or the round gets a duplicate bucket.
        for (Iterator<DateBucket> iterator = mBuckets.iterator(); iterator.hasNext();) {
            bucket = iterator.next();
            if (bucket.Label.equals(bucketName))
                return bucket;
        }

        bucket = new DateBucket();
        Diagnostics.i(TAG, "New BUCKET = " + bucket);
        mBuckets.add(bucket);

        return bucket;
    }

    /**
     * One group of items plus what the selector shows for it.
     */
    class DateBucket {
        /**
         * getView treats an empty label as no text and puts any icon above the button.
         */
        public String Label = "";
        /**
         * 0 or less means getView shows no icon.
         */
        public int IconResId = 0;
        public Object Tag = null;
        /**
         * Items shown when this bucket is selected; updateItemsFromBucket copies them into mItems.
         */
        public ArrayList<Object> Items = new ArrayList<Object>();

        public DateBucket() {
        }

        public DateBucket(String label, String tag) {
            Label = label;
            Tag = tag;
        }

        public DateBucket(String label, String tag, int iconres) {
            Label = label;
            IconResId = iconres;
            Tag = tag;
        }

        @Override
        public String toString() {
            // Returns the label, so the "New BUCKET" log lines print it.
            return Label;
        }
    }

    /**
     * Copies the bucket labels once, in mBuckets order, so getView builds a new one for each draw
     * to follow rebuilt buckets.
     */
    class DateAdapter extends ArrayAdapter<String> {
        public DateAdapter(Context context) {
            super(context, android.R.layout.simple_spinner_item);

            for (int i = 0; i < mBuckets.size(); i++) {
                add(mBuckets.get(i).Label);
            }

            setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        }
    }

    class SortChron implements Comparator<BaseItem> {
        public int compare(BaseItem object1, BaseItem object2) {
            // Ascending by timestamp; comparing rather than subtracting avoids overflow when
            // narrowing a long difference to int, and equal times give 0, so Collections.sort
            // keeps them in their earlier order.
            return (object1.getTimestampLong() > object2.getTimestampLong()) ? 1
                    : ((object1.getTimestampLong() < object2.getTimestampLong()) ? -1: 0);
        }
    }
}
