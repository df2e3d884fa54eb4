/*
 * Shows the event codes from AppState.getChannels as a check list and returns the checked codes
 * under "eventList". The incoming "eventList" extra, a comma-separated list of codes, decides
 * which rows start checked; a missing or empty extra checks every row. A row shows the bare code
 * when its notice has no param. When the notice has a param, a known code gets a localized label
 * and any other code keeps that param. A slide-down option menu offers select all and deselect
 * all, and the finish override attaches the result on every exit once the list has loaded.
 */
package com.tallazo.security.activity.eventlog;

import android.animation.Animator;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewPropertyAnimator;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.BaseInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ListView;

import com.tallazo.security.adapter.CheckListAdapter;
import com.tallazo.security.adapter.OptionMenuAdapter;
import com.tallazo.security.device.Notice;
import com.tallazo.security.storage.AppState;
import com.tallazo.security.ui.DisplayHelper;
import com.tallazo.security.utils.BaseActivity;

import java.util.List;

import kr.co.hcncctv.surveillance.R;

/**
 * 이벤트 로그를 요청할 때 출력할 이벤트를 선택합니다
 */
public class SelectEvent extends BaseActivity
{
    /**
     * Null until loadEvents builds it; finish returns a result only when it is set.
     */
    private CheckListAdapter adapter;
    private ListView optionMenu = null;
    private View dimmedLayer = null;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_select_event);
		
		//화면 방향 설정
		DisplayHelper.applyOrientation(this);
		DisplayHelper.setStatusBarColorRes(this, R.color.indicator_color_light);
		if(!isStateValid())
		{
		    restartApp();
		    // Returning here leaves adapter null, so finish sets no result.
		    return;
		}
		
	    initButtons();													//Listeners Setup
	    initOptionMenu();												//옵션메뉴를 구성한다.
	    loadEvents();
	}
	
	private void initButtons()
	{
		View titleView = findViewById(R.id.title_bar);
		titleView.bringToFront();
		
		ImageButton btnBack = (ImageButton)findViewById(R.id.back_btn);
		if(btnBack != null)
		{
			btnBack.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					finish();
				}
			});
		}
		
		ImageButton btnOption = (ImageButton)findViewById(R.id.option_btn);
		if(btnOption != null)
		{
			btnOption.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{	
					toggleOptionMenu(optionMenu.getVisibility() != View.VISIBLE);
				}
			});
		}
	}
	
	private void loadEvents()
	{
		// When AppState has no channels the method returns early and no adapter is created.
		final List<Notice> events = AppState.getChannels();
		
		if(events == null)
			return;
		
		Intent intent = getIntent();
		String selItems = intent.getStringExtra("eventList");			//이벤트 리스트를 얻는다
		
		// Stays null when the extra is missing or empty, and null marks every row as checked
		// below.
		String[] selList = null;
		if(selItems != null && !selItems.isEmpty())
			selList = selItems.split(",");
		
		adapter = new CheckListAdapter(getBaseContext());
		for(Notice event : events)
		{
			boolean doCheck = (selList == null);
			
			if(!doCheck)
			{
				for(String selItem : selList)
				{
					// Codes must equal a list entry exactly; the split does not trim spaces, so
					// the extra "1000, 3000" yields " 3000", which does not match the code 3000.
					if(event.code.equals(selItem))
					{
						doCheck = true;
						break;
					}
				}
			}
			
			// Only notices that already carry a param get a localized label; a null param shows
			// the raw code. The stored value is the code either way.
			if(event.param != null)
			{
				resolveEventLabel(event);
				adapter.addItem(event.param, event.code, doCheck);
			}
			else adapter.addItem(event.code, event.code, doCheck);
		}
		
		ListView listView = (ListView)findViewById(R.id.listview);
		listView.setAdapter(adapter);
	}
	
	// 이벤트 코드에 맞는 라벨을 로컬라이제이션된 문자열 리소스로 해석
	private void resolveEventLabel(Notice notice)
	{
		// A null code leaves the notice untouched; a switch on a null string would throw a
		// NullPointerException.
		if(notice.code == null)
			return;
		
		int resId;
		switch(notice.code)
		{
		case "1000":	resId = R.string.event_filter_1000; break;
		case "2000":	resId = R.string.event_filter_2000; break;
		case "2400":	resId = R.string.event_filter_2400; break;
		case "2100":	resId = R.string.event_filter_2100; break;
		case "2402":	resId = R.string.event_filter_2402; break;
		case "3000":	resId = R.string.event_filter_3000; break;
		case "5000":	resId = R.string.event_filter_5000; break;
		case "8000":	resId = R.string.event_filter_8000; break;
		case "9000":	resId = R.string.event_filter_9000; break;
		// Codes not listed here keep their existing param as the label.
		default:		return;
		}
		
		// The label is written into notice.param, changing the notice object itself.
		notice.param = getString(resId);
	}
	
    private void initOptionMenu()
    {
        OptionMenuAdapter adapter = new OptionMenuAdapter(getBaseContext());
        adapter.addItemRes(R.string.select_all);
        adapter.addItemRes(R.string.deselect_all);

        optionMenu = (ListView)findViewById(R.id.option_menu);
        optionMenu.setAdapter(adapter);
		optionMenu.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{
			@Override
			public void onItemClick(AdapterView<?> adapterView, View view, int position, long id)
			{
			    if (SelectEvent.this.adapter != null) {
			        // Position 0 is select all and position 1 deselect all, matching the order the
			        // rows were added above.
			        SelectEvent.this.adapter.setAllChecked((position == 0) ? true : false);
			        SelectEvent.this.adapter.notifyDataSetChanged();
			    }

			    toggleOptionMenu(false);
			}
		});

		dimmedLayer = findViewById(R.id.option_dimmed_layer);
		dimmedLayer.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
			    toggleOptionMenu(false);
			}
		});
    }

    private void toggleOptionMenu(boolean isShow)
    {
	    BaseInterpolator interpolator = null;
	    ViewPropertyAnimator animator = null;

        if ( isShow ) {
		    interpolator = new DecelerateInterpolator();
		    // The menu starts one height above its resting place and slides down over 200 ms;
		    // clearing the listener stops a leftover hide listener from hiding the menu when this
		    // animation ends.
		    optionMenu.setTranslationY(-optionMenu.getHeight());
		    optionMenu.setVisibility(View.VISIBLE);
            optionMenu.animate()
            .translationY(0.0f)
            .setDuration(200)
            .setInterpolator(interpolator)
            .setListener(null).start();

            dimmedLayer.setVisibility(View.VISIBLE);
            dimmedLayer.setAlpha(0.0f);
            animator = dimmedLayer.animate().alpha(1.0f);
        } else {
		    interpolator = new AccelerateInterpolator();
            optionMenu.animate()
            .translationY(-optionMenu.getHeight())
            .setDuration(200)
            .setInterpolator(interpolator)
            .setListener(new Animator.AnimatorListener() {
				@Override public void onAnimationStart(Animator animator) {}
				@Override public void onAnimationCancel(Animator animator) {}
				@Override public void onAnimationRepeat(Animator animator) {}
				// Both views are hidden only after the slide-up completes.
				@Override public void onAnimationEnd(Animator animator) {
                    optionMenu.setVisibility(View.INVISIBLE);
                    dimmedLayer.setVisibility(View.INVISIBLE);
				}
			}).start();

            animator = dimmedLayer.animate().alpha(0.0f);
        }

        animator.setDuration(200).setInterpolator(interpolator).start();
    }
	
	@Override
	public void onBackPressed()
	{
	    // With the menu open, back only closes it; otherwise super.onBackPressed ends up in the
	    // finish override below, which attaches the result.
	    if ( optionMenu != null && optionMenu.getVisibility() == View.VISIBLE ) {
		    toggleOptionMenu(false);
        } else
	        super.onBackPressed();
	}
	
    /**
     * Once the event list has loaded, every exit through finish, including the back button and
     * the back key, returns RESULT_OK with the checked codes. They go under "eventList", the same
     * key the selection arrived on.
     */
    @Override
    public void finish() {
	    // Without a loaded list no result is set here, so the caller gets whatever result was set
	    // before, which by default is RESULT_CANCELED.
	    if (adapter != null) {
		    Intent intent = new Intent();
		    intent.putExtra("eventList", adapter.getCheckedValues());

		    setResult(RESULT_OK, intent);
	    }
        super.finish();
    }
}
