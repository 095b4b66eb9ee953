/*
 * Builds the seven day cells of one week row in a month calendar, labelling each with a weekday
 * name and a day number and disabling cells that fall before today. The full constructor records
 * the year, month and week, calls updateMonth to get month lengths and the first weekday, then
 * calls fillDays to build the labels. getView turns each cell back into a date and compares it
 * with today's midnight. The calendar field is shared: the no-arg constructor uses it to compute
 * todayMillis, and getView clears and reuses it for each cell.
 */
package com.dalrolor.ui.adapter;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.dalrolor.R;
import com.dalrolor.common.log.Logger;
import com.dalrolor.common.utils.CalendarUtils;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class CalendarAdapter extends BaseAdapter {

	private static String TAG = "CalendarAdapter";

	private boolean leapYear = false;
	private int monthOffset = 0; // 当月天数
	/**
	 * Weekday value of the month's first day; 7 is treated throughout as a month whose first row
	 * has no leading days from the previous month.
	 */
	private int firstWeekDay = 0;
	// 上个月
	private int prevMonthDays = 0;
	private int pageCount = 0;

	private CalendarUtils utils = null;
	private Resources resources = null;
	private Drawable drawable = null;

	private Context context;

	private String[] dayLabels = new String[7];
	/**
	 * The "yyyy-M-d" pattern writes month and day without leading zeros, so each part of
	 * split("-") parses directly to an int.
	 */
	private SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-M-d");

	private int noPosition = -1;
	private String today = "";
	private String todayYear = "";
	private String todayMonth = "";
	private String todayDay = "";
	private String yearString = ""; // 当前年
	private String monthString = ""; // 当前月
	private String weekString = ""; // 当前周
	private String todayDayString = ""; // 当前日
	private int weekRowCount;
	/**
	 * -1 means no cell is selected; otherwise it holds a column position from 0 to 6, compared in
	 * getView.
	 */
	private int selectedIndex = -1;
	private int pageIndex = 0;
	private int week = 0;

	// 日期比较
	private long todayMillis;
	private Calendar calendar = Calendar.getInstance();
	private int currentMonth = 0;

	public CalendarAdapter() {
		today = dateFormat.format(new Date());
		todayYear = today.split("-")[0];
		todayMonth = today.split("-")[1];
		todayDay = today.split("-")[2];

		currentMonth = Integer.parseInt(todayMonth);
		// 当前日期
		calendar.set(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH), 0,
				0, 0);
		// calendar.set leaves the millisecond field from getInstance unchanged, so todayMillis is
		// midnight plus up to 999 ms; getView's one-minute margin absorbs this.
		todayMillis = calendar.getTimeInMillis();
	}

	private int dayCount = 0;
	private int maxDays = 0;
	private int minDays = 0;
	private int gridStart = 0;
	private int startOffset = 0;

	private int startDay;
	private boolean sundayFirst;

	public CalendarAdapter(Context context, Resources resources, int year, int month, int week, int day, int startDay,
			boolean sundayFirst) {
		// Runs the no-arg constructor first, so today's strings and todayMillis exist before the
		// month is laid out.
		this();
		this.context = context;
		this.resources = resources;
		this.startDay = startDay;
		this.week = week;
		this.sundayFirst = sundayFirst;

		// utils is created only here, so updateMonth, getTodayIndex and the position lookups need
		// this constructor rather than the no-arg one.
		utils = new CalendarUtils();

		startOffset = utils.getWeekdayOfDate(year, month, utils.getDaysOfMonth(utils.isLeapYear(year), month));

		Log.i(TAG, "week_c:" + week);

		yearString = String.valueOf(year);
		monthString = String.valueOf(month);
		todayDayString = String.valueOf(todayDay);
		// updateMonth must run before fillDays, because fillDays reads the firstWeekDay and
		// prevMonthDays values that updateMonth sets.
		updateMonth(Integer.parseInt(yearString), Integer.parseInt(monthString));
		weekString = String.valueOf(week);

		fillDays(Integer.parseInt(yearString), Integer.parseInt(monthString), Integer.parseInt(weekString));
	}

	// 设置选中日期
	public void setSelectedIndex(int index) {
		selectedIndex = index;
	}

	public int getTodayIndex() {
		int year = Integer.parseInt(todayYear);
		int month = Integer.parseInt(todayMonth);
		int day = Integer.parseInt(todayDay);

		int index = utils.getWeekdayOfDate(year, month, day);

		// A weekday value of 7 maps to column 0, where getWeekDayName puts the Sunday label; the
		// result is also stored as the selection.
		if (index == 7) {
			selectedIndex = 0;
		} else {
			selectedIndex = index;
		}

		return selectedIndex;
	}

	public int getMonthForPosition(int position) {

		int index = utils.getWeekdayOfMonth(Integer.parseInt(yearString), Integer.parseInt(monthString));

		// A column belongs to the previous month only when sundayFirst is set, the month does not
		// start at 7, and the position is before that start; a January page then wraps to month
		// 12.
		if (sundayFirst) {
			if (index != 7) {
				if (position < index) {
					if (Integer.parseInt(monthString) - 1 == 0) {
						return 12;
					} else {
						return Integer.parseInt(monthString) - 1;
					}
				} else {
					return Integer.parseInt(monthString);
				}
			} else {
				return Integer.parseInt(monthString);
			}
		} else {
			return Integer.parseInt(monthString);
		}
	}

	public int getYearForPosition(int position) {
		int index = utils.getWeekdayOfMonth(Integer.parseInt(yearString), Integer.parseInt(monthString));

		// Mirrors getMonthForPosition: the year drops by one only for the leading columns of a
		// January page.
		if (sundayFirst) {
			if (index != 7) {
				if (position < index) {
					if (Integer.parseInt(monthString) - 1 == 0) {
						return Integer.parseInt(yearString) - 1;
					} else {
						return Integer.parseInt(yearString);
					}
				} else {
					return Integer.parseInt(yearString);
				}
			} else {
				return Integer.parseInt(yearString);
			}
		} else {
			return Integer.parseInt(yearString);
		}
	}

	public void updateMonth(final int year, final int month) {
		leapYear = utils.isLeapYear(year);
		monthOffset = utils.getDaysOfMonth(leapYear, month);
		firstWeekDay = utils.getWeekdayOfMonth(year, month);
		// The neighbouring month lengths come from passing month − 1 and month + 1 to
		// getDaysOfMonth, using this year's leap flag.
		prevMonthDays = utils.getDaysOfMonth(leapYear, month - 1);
		nextMonthOffset = utils.getDaysOfMonth(leapYear, month + 1);
	}

	private int nextMonthOffset = 0;

	public void fillDays(final int year, final int month, final int week) {

		// Example with firstWeekDay 3 and a 30-day previous month: week 1 gives 28, 29, 30, 1, 2,
		// 3, 4, and week 2 gives 7 − 3 + 1 + i, which is 5 to 11. With firstWeekDay 7, week 1
		// gives 1 to 7 and week 2 gives 8 to 14.
		for (int i = 0; i < dayLabels.length; i++) {
			if (firstWeekDay == 7) {
				dayLabels[i] = String.valueOf(i + 1 + (week - 1) * 7);
			} else {
				if (week == 1) {
					if (i < firstWeekDay) {
						dayLabels[i] = String.valueOf(prevMonthDays - (firstWeekDay - (i + 1)));
					} else {
						dayLabels[i] = String.valueOf(i - firstWeekDay + 1);
					}
				} else {
					dayLabels[i] = String.valueOf(7 - firstWeekDay + 1 + i + (week - 2) * 7);
				}
			}
		}
	}

	public String[] getDays() {
		return dayLabels;
	}

	public int getWeekRowCount() {
		int week = 0;
		// Leading cells equal firstWeekDay, except that 7 adds none, and the row count rounds up:
		// 3 leading cells plus 31 days make 34 cells, and 34 / 7 is 4 remainder 6, giving 5 rows.
		if (firstWeekDay != 7)
			week = firstWeekDay;

		if ((week + monthOffset) % 7 == 0) {
			weekRowCount = (week + monthOffset) / 7;
		} else {
			weekRowCount = (week + monthOffset) / 7 + 1;
		}
		return weekRowCount;
	}

	public void resetMonth(final int year, final int month) {
	}

	@Override
	public int getCount() {
		// There are always 7 cells, one per column of the week row.
		return dayLabels.length;
	}

	@Override
	public Object getItem(int position) {
		return dayLabels[position];
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View view, ViewGroup parent) {
		if (view == null) {
			view = LayoutInflater.from(context).inflate(R.layout.item_calendar, null);
		}

		TextView tvNum = (TextView) view.findViewById(R.id.tv_num);
		TextView dayOfWeekView = (TextView) view.findViewById(R.id.tv_day_in_week);
		String dayInWeek = getWeekDayName(position);
		dayOfWeekView.setText(dayInWeek);

		tvNum.setText(dayLabels[position]);
		// clear() resets every field, including milliseconds, so each cell's time is exactly
		// midnight of its date.
		calendar.clear();
		calendar.set(getYearForPosition(position), getMonthForPosition(position) - 1,
				Integer.parseInt(dayLabels[position]), 0, 0, 0);

		long timeInMillis = calendar.getTimeInMillis();

		Logger.log(TAG,
				" time millis : " + timeInMillis + " curTimeInMillis : " + todayMillis + " time : " + (todayMillis - timeInMillis));

		// Cells more than a minute before today's midnight are disabled and unselected; today's
		// own cell stays enabled despite the leftover milliseconds in todayMillis.
		if (timeInMillis < todayMillis - 60 * 1000L) {
			tvNum.setSelected(false);
			tvNum.setEnabled(false);
		} else {
			tvNum.setEnabled(true);
			// Only enabled cells can show the selection.
			if (selectedIndex == position) {
				tvNum.setSelected(true);
			} else {
				tvNum.setSelected(false);
			}
		}

		return view;
	}

	private String getWeekDayName(int position) {
		// Position 0 gets the Sunday label and positions 1 to 6 get Monday to Saturday; any other
		// position falls back to the Sunday label.
		String dayInWeek = "日";
		if (position == 0) {
			dayInWeek = "日";
		} else if (position == 1) {
			dayInWeek = "一";
		} else if (position == 2) {
			dayInWeek = "二";
		} else if (position == 3) {
			dayInWeek = "三";
		} else if (position == 4) {
			dayInWeek = "四";
		} else if (position == 5) {
			dayInWeek = "五";
		} else if (position == 6) {
			dayInWeek = "六";
		}
		return dayInWeek;
	}
}
