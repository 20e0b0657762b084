/*
 * A ListView with a suggestion header at the top and three footers: a 30 px spacer, a clickable
 * promotion block, and another spacer. startRefreshing and completeRefreshing queue messages to
 * mHandler. The handler animates the header's height step by step through setHeaderHeight, either
 * holding it just above its full size or shrinking it until it is hidden. The touch overrides
 * record where each gesture starts and stop any running animation. While the list is at its top,
 * they also rewrite move events: pulling down is turned into a cancel, and pulling up restarts the
 * gesture once. updateFooter rebuilds or trims the footers and swaps the promotion background to
 * match the scan result.
 */
package com.pelsavio.socialprivacyscanner.widget;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.AbsListView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.pelsavio.socialprivacyscanner.R;
import com.pelsavio.socialprivacyscanner.util.StringUtil;

public class PrivacyScanRiskListView extends ListView {
	/**
	 * Converted to pixels in initialize. At density 2.0 this gives 140 px.
	 */
	private static final int HEADER_HEIGHT_DP = 70; // dp
	public final static String TAG = PrivacyScanRiskListView.class
			.getSimpleName();

	private Context mContext;

	/**
	 * Message codes for mHandler. REFRESH animates the header toward mHeaderHeight, and NORMAL
	 * animates it toward 0.
	 */
	private static final int REFRESH = 0;
	private static final int NORMAL = 1;

	private View mHeaderContainer = null;
	private View mHeaderView = null;

	// Touch event related
	private float mY = 0;
	private float mHistoricalY = 0;
	private int mHistoricalTop = 0;
	private int mInitialHeight = 0;
	// only allow one DOWN action in event cycle
	private boolean mDownDispatched = false;

	private boolean mArrowUp = false;
	private boolean mIsRefreshing = false;
	private int mHeaderHeight = 0;

	private boolean headerIsShown = true;

	private View footerView;
	private TextView padding1;
	private TextView padding2;
	private onFooterEventListener footerListener;

	public PrivacyScanRiskListView(Context context) {
		super(context);
		mContext = context;
		initialize();
	}

	public PrivacyScanRiskListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		mContext = context;
		initialize();
	}

	public PrivacyScanRiskListView(Context context, AttributeSet attrs,
			int defStyle) {
		super(context, attrs, defStyle);
		mContext = context;
		initialize();
	}

	public interface onFooterEventListener {
		public void onClick(View v);
	}

	/**
	 * The listener receives clicks on the promotion footer and must be set before that footer can
	 * be tapped.
	 */
	public void setOnFooterEventListener(onFooterEventListener l) {
		footerListener = l;
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		switch (ev.getAction()) {
		// A new touch removes any pending animation messages, so a running header animation stops
		// where it is. The touch start point and the header's current height become the baseline
		// for later moves.
		case MotionEvent.ACTION_DOWN:
			// reset the value
			mHandler.removeMessages(REFRESH);
			mHandler.removeMessages(NORMAL);
			mY = mHistoricalY = ev.getY();
			if (mHeaderContainer.getLayoutParams() != null)
				mInitialHeight = mHeaderContainer.getLayoutParams().height;
			break;
		}
		return super.onInterceptTouchEvent(ev);
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		switch (ev.getAction()) {
		case MotionEvent.ACTION_UP:
			if (!mIsRefreshing) {
				if (mArrowUp) {
					int height = (int) ((ev.getY() - mY) / 2) + mInitialHeight;
					if (height > mHeaderHeight + 30) {
						height = mHeaderHeight + 30;
					}

					if (!headerIsShown) {
						headerIsShown = true;
					}
				} else {
					if (getChildAt(0).getTop() == 0) {
					}
				}
			}
			// Lifting the finger lets the next upward pull rewrite an event to DOWN again.
			mDownDispatched = false;
			break;
		case MotionEvent.ACTION_MOVE:
			mHistoricalTop = getChildAt(0).getTop();
			break;
		}
		return super.onTouchEvent(ev);
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		if (ev.getAction() == MotionEvent.ACTION_MOVE) {
			// Rewrites only happen when the first row, the header while it is shown, is the first
			// visible position.
			if (this.getFirstVisiblePosition() == 0) {
				float direction = ev.getY() - mHistoricalY;
				int height = (((int) ((ev.getY() - mY) / 2) + mInitialHeight) < 0 ? 0
						: (int) ((ev.getY() - mY) / 2) + mInitialHeight);

				float deltaY = Math.abs(mY - ev.getY());
				ViewConfiguration cfg = ViewConfiguration.get(this.getContext());

				// Drags within the system touch slop are passed through unchanged.
				if (deltaY > cfg.getScaledTouchSlop()) {
					if (direction > 0) {
						// down
						if (this.getChildAt(0).getTop() == 0) {
							// reached the top while pulling down
							if (height > mHeaderHeight) {
								height = mHeaderHeight + 1;
							} else {
								// doing nothing
							}

							// At the top, a downward pull is delivered as CANCEL, so the list does
							// not try to scroll past its start.
							ev.setAction(MotionEvent.ACTION_CANCEL);
							mDownDispatched = false;
						}
					} else if (direction < 0 && getChildAt(0).getTop() == 0) {
						// up
						if (getChildAt(1) != null) {
							if (getChildAt(1).getTop() <= 1) {
								if (!mDownDispatched) {
									// reset the mY
									ev.setAction(MotionEvent.ACTION_DOWN);
									mDownDispatched = true;
								}
							}
						}
					}
				}

				// Saved after every move at the top, so the direction of the next move is measured
				// against this one.
				mHistoricalY = ev.getY();
			}
		}

		boolean ret = false;
		try {
			ret = super.dispatchTouchEvent(ev);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return ret;
	}

	@Override
	public boolean performItemClick(View view, int position, long id) {
		// While the header is shown it is position 0, so header clicks are consumed and other
		// positions reach the listener shifted down by one.
		if (position < getHeaderViewsCount()) // Handle clicks on the header
			return true;

		// Handle clicks on the normal items
		return super.performItemClick(view, position - getHeaderViewsCount(), id);
	}

	private void initialize() {
		LayoutInflater inflater = (LayoutInflater) getContext()
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		// add header
		mHeaderContainer = inflater.inflate(
				R.layout.privacy_scan_suggest_item, null);
		// The header is inflated with no parent and has no layout params until it is added, which
		// is why setHeaderHeight creates them when missing.
		mHeaderView = mHeaderContainer.findViewById(R.id.rl_text_block);

		TextView suggestView = (TextView) mHeaderView
				.findViewById(R.id.tv_suggest);
		suggestView.setTypeface(StringUtil.getRobotoRegularFont(mContext));

		// The header is added before any footer. updateFooter expects exactly three footers, in
		// the order padding1, footerView, padding2.
		addHeaderView(mHeaderContainer);

		padding1 = new TextView(mContext);
		padding1.setHeight(30);
		addFooterView(padding1);

		// footer
		footerView = inflater.inflate(R.layout.privacy_scan_promotion_item,
				null);

		((TextView) footerView.findViewById(R.id.tv_lab1))
				.setTypeface(StringUtil.getRobotoRegularFont(mContext));
		((TextView) footerView.findViewById(R.id.tv_lab2))
				.setTypeface(StringUtil.getRobotoRegularFont(mContext));
		((TextView) footerView.findViewById(R.id.tv_lab3))
				.setTypeface(StringUtil.getRobotoRegularFont(mContext));

		footerView.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				footerListener.onClick(v);
			}
		});

		// Added as not selectable, so it reacts only through its own click listener.
		addFooterView(footerView, null, false);

		padding2 = new TextView(mContext);
		padding2.setHeight(30);
		addFooterView(padding2);

		// The height is in pixels: 70 × 1.5 = 105 at density 1.5.
		mHeaderHeight = (int) (HEADER_HEIGHT_DP * getContext().getResources()
				.getDisplayMetrics().density);
	}

	public void hiddenFooterView() {
		if (footerView != null)
			footerView.setVisibility(GONE);
	}

	@SuppressWarnings("deprecation")
	public void updateFooter(boolean isRisk) {
		if (isRisk) {
			// A count other than 3 means a no-risk call has removed padding1. All three footers
			// are removed and added again so their order is restored.
			if (getFooterViewsCount() != 3) {
				removeFooterView(padding1);
				removeFooterView(footerView);
				removeFooterView(padding2);
				addFooterView(padding1);
				addFooterView(footerView);
				addFooterView(padding2);
				// setBackground exists only from Jelly Bean on, so older platforms use the
				// deprecated setBackgroundDrawable on the same block.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
					setBackgroundJellyBean(getResources().getDrawable(
							R.drawable.background_button_promote_tmms));
				} else {
					View rl_promotion_block = footerView
							.findViewById(R.id.rl_promotion_block);
					rl_promotion_block
							.setBackgroundDrawable(getResources().getDrawable(
									R.drawable.background_button_promote_tmms));
				}
			}
		} else {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
				setBackgroundJellyBean(getResources().getDrawable(
						R.drawable.background_button_promote_noconcern_tmms));
			} else {
				View rl_promotion_block = footerView
						.findViewById(R.id.rl_promotion_block);
				rl_promotion_block.setBackgroundDrawable(getResources()
						.getDrawable(
								R.drawable.background_button_promote_noconcern_tmms));
			}

			// Drops the top spacer, leaving two footers, so a later call with isRisk true rebuilds
			// all three.
			removeFooterView(padding1);
		}
	}

	@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
	private void setBackgroundJellyBean(Drawable d) {
		View rl_promotion_block = footerView
				.findViewById(R.id.rl_promotion_block);
		rl_promotion_block.setBackground(d);
	}

	public void setHeaderViewVisibility(boolean visibility) {
		try {
			if (mHeaderContainer != null) {
				Log.d(TAG, "view not null");
				if (visibility) {
					// The header is added only when none is present, so repeated true calls do not
					// add a second copy. Errors from adding or removing are only printed.
					if (getHeaderViewsCount() == 0)
						addHeaderView(mHeaderContainer);
				} else
					removeHeaderView(mHeaderContainer);
			} else {
				Log.d(TAG, "view is null");
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void setHeaderHeight(int height) {
		// A height of 1 or less hides the text block. This is where a NORMAL animation ends, since
		// its last message carries 1.
		if (height <= 1) {
			mHeaderView.setVisibility(View.GONE);
		} else {
			mHeaderView.setVisibility(View.VISIBLE);
		}

		AbsListView.LayoutParams lp = (AbsListView.LayoutParams) mHeaderContainer
				.getLayoutParams();
		if (lp == null)
			lp = new AbsListView.LayoutParams(LayoutParams.MATCH_PARENT,
					LayoutParams.WRAP_CONTENT);
		lp.height = height;
		mHeaderContainer.setLayoutParams(lp);

		RelativeLayout.LayoutParams lp2 = (RelativeLayout.LayoutParams) mHeaderView
				.getLayoutParams();
		if (lp2 == null)
			lp2 = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT,
					LayoutParams.WRAP_CONTENT);
		// The negative top margin slides the text upward as the header shrinks. With mHeaderHeight
		// 140 and height 70, the margin is -70; at full height it is 0.
		lp2.topMargin = -mHeaderHeight + height;
		mHeaderView.setLayoutParams(lp2);

		// mArrowUp flips only while no refresh runs, when the height crosses the full header
		// height.
		if (!mIsRefreshing) {
			if (height > mHeaderHeight && !mArrowUp)
				mArrowUp = true;
			else if (height < mHeaderHeight && mArrowUp)
				mArrowUp = false;
		}
	}

	public void startRefreshing() {
		// The queued message is handled later on this view's thread. By then mIsRefreshing is
		// already true when called on that thread, so the animation leaves mArrowUp alone.
		mHandler.sendMessage(mHandler.obtainMessage(REFRESH, mHeaderHeight + 1,
				0));
		mIsRefreshing = true;
		headerIsShown = true;
		invalidateViews();
	}

	public void completeRefreshing() {
		// Starts the shrink at full header height. For 140 px the steps are 140, 126, 114, 103 and
		// so on, each dropping a tenth of what remains, down to 19 and then 1.
		mHandler.sendMessage(mHandler
				.obtainMessage(NORMAL, mHeaderHeight, 0));
		mIsRefreshing = false;
		headerIsShown = false;
		invalidateViews();
	}

	public void setHeaderMsg(final int resid) {
		// Posted through mHandler, so the text change runs on the thread that created the view,
		// even when called from another thread.
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				TextView tvSuggest = (TextView) mHeaderView
						.findViewById(R.id.tv_suggest);
				tvSuggest.setText(resid);
			}
		});
	}

	/**
	 * Created as the view is built, so it is bound to that thread's looper. Each message sets one
	 * height and queues the next smaller step until arg1 no longer exceeds the limit.
	 */
	private final Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message message) {
			super.handleMessage(message);
			int limit = 0;
			switch (message.what) {
			case REFRESH:
				limit = mHeaderHeight;
				break;
			case NORMAL:
				limit = 0;
				break;
			}

			// A message at or below the limit does nothing, which ends the chain. That is the case
			// for the final 1 in a REFRESH run.
			if (message.arg1 > limit) {
				setHeaderHeight(message.arg1);
				int subHeight = (message.arg1 - limit) / 10;
				// Once fewer than 20 px remain above the limit, the next message carries 1, the last
				// step. For REFRESH from 141, (141-140)/10 is 0, so the height stays at 141.
				if (subHeight == 0 || subHeight == 1) {
					if (message.arg1 != 1)
						mHandler.sendMessage(mHandler.obtainMessage(message.what, 1, 0));
				} else {
					mHandler.sendMessage(mHandler.obtainMessage(message.what,
							message.arg1 - subHeight, 0));
				}
			}
		}
	};
}
