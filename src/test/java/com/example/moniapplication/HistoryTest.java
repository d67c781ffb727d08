/*
 * Robolectric tests of the history curve screen, reached from row 0's curve option. They cover its
 * max, min and average labels, the line chart, the table paged ten rows at a time, the date tabs
 * and the range picker. history() opens the screen and waits until the paging shows two pages.
 * pick() drives the MaterialDatePicker as a user would, reaching its selector by reflection.
 */
package com.example.moniapplication;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.app.Activity;
import android.widget.TextView;

import androidx.core.util.Pair;
import androidx.recyclerview.widget.RecyclerView;

import com.github.mikephil.charting.charts.LineChart;
import com.google.android.material.datepicker.MaterialDatePicker;
import com.google.android.material.tabs.TabLayout;

import org.junit.Test;

import java.util.Calendar;

public class HistoryTest extends App {

    /** 历史曲线 on the stand-in device's temperature sensor, with twelve readings in the last hour. */
    private Activity history() throws Exception {
        Activity console = console();
        sheet(console, 0, R.id.tv_dg_hc);
        Activity history = next(console);
        // Twelve readings at ten rows a page make two pages, 10 and 2, so a total of 2 means the
        // hour's data has loaded.
        waitFor(() -> text(history, R.id.tv_totalPage).equals("2"));
        return history;
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static void waitForMax(Activity history, String max) {
        waitFor(() -> text(history, R.id.tv_max).equals(max));
    }

    @Test
    public void theCurveShowsTheHoursStatisticsAndThePagedTable() throws Exception {
        Activity history = history();
        assertEquals("31.0", text(history, R.id.tv_max));
        assertEquals("20.0", text(history, R.id.tv_min));
        assertEquals("25.5", text(history, R.id.tv_average));
        // One chart entry per reading, twelve in all.
        assertEquals(12, ((LineChart) history.findViewById(R.id.lineChart_history)).getData().getDataSetByIndex(0).getValues().size());
        RecyclerView table = list(history, R.id.recyclerView_dataTables);
        assertEquals(10, table.getAdapter().getItemCount());
        // The table shows 20 where the minimum label shows 20.0, so the two format values
        // differently.
        assertEquals("20", text(row(table, 0), R.id.tv_history_value));

        history.findViewById(R.id.tv_next_page).performClick();
        waitFor(() -> table.getAdapter().getItemCount() == 2);
        assertEquals("2", text(history, R.id.tv_currPage));
        // 下一页 on page 2, the last, must not move; otherwise 上一页 would land on page 2 and the wait
        // for 10 rows would fail.
        history.findViewById(R.id.tv_next_page).performClick();
        history.findViewById(R.id.tv_front_page).performClick();
        waitFor(() -> table.getAdapter().getItemCount() == 10);
        assertEquals("1", text(history, R.id.tv_currPage));

        // Page 3 is beyond totalPage and 2.5 is no page: both are refused, so 下一页 still moves from 1 to 2.
        history.findViewById(R.id.tv_currPage).performClick();
        enter("3");
        history.findViewById(R.id.tv_currPage).performClick();
        enter("2.5");
        history.findViewById(R.id.tv_next_page).performClick();
        waitFor(() -> table.getAdapter().getItemCount() == 2);
        assertEquals("2", text(history, R.id.tv_currPage));
        // Typing a valid page, 1, loads it directly without 下一页.
        history.findViewById(R.id.tv_currPage).performClick();
        enter("1");
        waitFor(() -> table.getAdapter().getItemCount() == 10);
        assertEquals("1", text(history, R.id.tv_currPage));
    }

    @Test
    public void theTabsAndAPickedRangeReloadTheCurve() throws Exception {
        Activity history = history();
        TabLayout tabs = history.findViewById(R.id.tablayout_date);
        tabs.selectTab(tabs.getTabAt(2));
        waitForMax(history, "35.0");
        tabs.selectTab(tabs.getTabAt(3));
        waitForMax(history, "40.0");
        assertEquals("10.0", text(history, R.id.tv_min));
        tabs.selectTab(tabs.getTabAt(1));
        waitFor(() -> !text(history, R.id.tv_max).equals("40.0"));
        // Tab 1 covers a single day: its start and end labels match.
        assertEquals(text(history, R.id.tv_end_date), text(history, R.id.tv_start_date));

        // A range of the day twenty days back holds its one reading, 50.
        pick(history, 20);
        waitForMax(history, "50.0");
        assertEquals("50.0", text(history, R.id.tv_min));
    }

    @Test
    public void aRangeWithNoReadingsShowsNoData() throws Exception {
        Activity history = history();
        LineChart chart = history.findViewById(R.id.lineChart_history);
        // 55 days back is a day without readings: the chart's data returns to null, the table
        // empties and the screen stays open.
        pick(history, 55);
        waitFor(() -> chart.getData() == null);
        assertEquals(0, list(history, R.id.recyclerView_dataTables).getAdapter().getItemCount());
        assertFalse(history.isFinishing());
    }

    @SuppressWarnings("unchecked")
    private static MaterialDatePicker<Pair<Long, Long>> pickerOf(Activity history) {
        // Takes the first MaterialDatePicker among the fragments; with none shown, get() throws
        // NoSuchElementException.
        return (MaterialDatePicker<Pair<Long, Long>>) ((androidx.appcompat.app.AppCompatActivity) history)
                .getSupportFragmentManager().getFragments().stream().filter(f -> f instanceof MaterialDatePicker).findFirst().get();
    }

    /** Opens the picker, selects the day that many days back as both ends of the range and confirms, as the user does. */
    private static void pick(Activity history, int daysBack) throws Exception {
        history.findViewById(R.id.rl_picker).performClick();
        waitFor(() -> true);
        MaterialDatePicker<Pair<Long, Long>> picker = pickerOf(history);
        Calendar day = Calendar.getInstance();
        day.add(Calendar.DAY_OF_MONTH, -daysBack);
        // dateSelector is a private field of MaterialDatePicker, so this depends on its name in
        // the Material library in use; a rename gives NoSuchFieldException.
        java.lang.reflect.Field field = MaterialDatePicker.class.getDeclaredField("dateSelector");
        field.setAccessible(true);
        com.google.android.material.datepicker.DateSelector<?> selector = (com.google.android.material.datepicker.DateSelector<?>) field.get(picker);
        // For a range selector the first select sets the start and the second, the same day, sets
        // the end, giving a one-day range.
        selector.select(day.getTimeInMillis());
        selector.select(day.getTimeInMillis());
        // Confirming with the dialog's own button hands the selection to the screen as a user's
        // tap would.
        picker.getDialog().findViewById(com.google.android.material.R.id.confirm_button).performClick();
    }
}
