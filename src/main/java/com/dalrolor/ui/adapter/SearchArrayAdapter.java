package com.dalrolor.ui.adapter;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.TextView;

import com.dalrolor.R;
import com.dalrolor.common.utils.WordSplitter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

/**
 * 区别于ArrayAdapter的自定义Adapter。 支持根据关键字进行模糊查询，不区分大小
 * 首先切词，再与本地数据比较，包含，就显示
 */
public class SearchArrayAdapter<T> extends BaseAdapter implements Filterable {

    public static final int NO_POSITION = -1;

    /**
     * Contains the list of objects that represent the data of this
     * ArrayAdapter. The content of this list is referred to as "the array" in
     * the documentation.
     */
    private List<T> items;
    /**
     * Holds one word set per original item, in the same order. It must be supplied through
     * setWordSets before any non-empty filter runs, or filtering fails on a missing or shorter
     * list.
     */
    private List<Set<String>> wordSets;

    private LayoutInflater inflater;
    private int resourceId;

    private final Object lock = new Object();
    /**
     * A copy of the original items, initialized as soon as the filter is
     * used. items will then only contain the filtered values.
     */
    private ArrayList<T> originalItems;

    /**
     * 最大显示数
     */
    private int maxResults = 5;

    /**
     * 子View不一定做整个数据项的内容项展示，包含的内容数据不一定仅仅只有一个TextView
     *
     * @param context    The current context.
     * @param resourceId The will be inflated into a TextView.
     */
    public SearchArrayAdapter(Context context, int resourceId, List<T> objects,
                              int maxResults) {
        initialize(context, resourceId, 0, objects);
        this.maxResults = maxResults;
    }

    public SearchArrayAdapter(Context context, int resourceId, T[] objects,
                              int maxResults) {
        // The array is copied into a resizable list, since setItems clears and refills the list.
        initialize(context, resourceId, 0, new ArrayList<T>(Arrays.asList(objects)));
        this.maxResults = maxResults;
    }

    private void initialize(Context context, int resourceId, int textViewResourceId,
                            List<T> items) {
        this.inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.resourceId = resourceId;
        this.items = items;

    }

    /**
     * Builds one word set per item in array order, the shape setWordSets expects.
     */
    private List<Set<String>> toWordSetsArray(T[] objects) {
        List<Set<String>> wordSets = new ArrayList<Set<String>>();
        for (int i = 0; i < objects.length; i++) {
            wordSets.add(WordSplitter.split(objects[i].toString()));
        }
        return wordSets;
    }

    /**
     * Builds one word set per item in list order, the shape setWordSets expects.
     */
    private List<Set<String>> toWordSetsList(List<T> objects) {
        List<Set<String>> wordSets = new ArrayList<Set<String>>();
        for (int i = 0; i < objects.size(); i++) {
            wordSets.add(WordSplitter.split(objects.get(i).toString()));
        }
        return wordSets;
    }

    /**
     * Edits the current list in place. After a filter has run, items is the last filter result,
     * and the snapshot the filter works from is replaced with the new items.
     */
    public void setItems(List<T> objects) {
        synchronized (lock) {
            if (originalItems != null) {
                originalItems = new ArrayList<T>(objects);
            }
            items.clear();
            items.addAll(objects);
        }
        notifyDataSetChanged();
    }

    /**
     * 将集合所有数据项的词都保存到集合中，显然在设置新的集合时，应该调用
     *
     * @param wordSets
     */
    public void setWordSets(List<Set<String>> wordSets) {
        this.wordSets = wordSets;
    }

    /**
     * {@inheritDoc}
     */
    public int getCount() {
        return items.size();
    }

    /**
     * {@inheritDoc}
     */
    public T getItem(int position) {
        return items.get(position);
    }

    /**
     * Returns the position of the specified item in the array.
     *
     * @param item The item to retrieve the position of.
     * @return The position of the specified item.
     */
    public int getPosition(T item) {
        return items.indexOf(item);
    }

    /**
     * {@inheritDoc}
     */
    public long getItemId(int position) {
        return position;
    }

    /**
     * {@inheritDoc}
     */

    public View getView(int position, View convertView, ViewGroup parent) {
        return createItemView(position, convertView, parent, resourceId);
    }

    /**
     * The layout must contain a TextView with id item_tv. Any other view type under that id raises
     * IllegalStateException.
     */
    private View createItemView(int position, View convertView, ViewGroup parent, int resource) {
        View view;
        TextView text;

        if (convertView == null) {
            view = inflater.inflate(resource, parent, false);
        } else {
            view = convertView;
        }

        try {
            text = (TextView) view.findViewById(R.id.item_tv);

        } catch (ClassCastException e) {
            Log.e("ArrayAdapter", "You must supply a resource ID for a TextView");
            throw new IllegalStateException(
                    "ArrayAdapter requires the resource ID to be a TextView", e);
        }

        T item = getItem(position);

        text.setText(item.toString());
        return view;
    }

    private SearchFilter filter;

    /**
     * 最近一次过滤的结果数，尚未过滤时为0
     *
     * @return
     */
    public int getFilteredCount() {
        // An empty keyword does not update this count, so it still reports the last non-empty
        // search.
        return filter == null ? 0 : filter.getResultCount();
    }

    /**
     * <p>
     * Returns a filter that can be used to constrain data with a filtering
     * pattern.
     * </p>
     * <p/>
     * <p>
     * This method is usually implemented by {@link Adapter} classes.
     * </p>
     *
     * @return a filter used to constrain data
     */
    public android.widget.Filter getFilter() {
        if (filter == null) {
            filter = new SearchFilter();
        }
        return filter;
    }


    public <T> Set<T> toHashSet(List<T> list) {
        return new HashSet<T>(list);
    }

    public <T> List<T> toList(Set<T> set) {
        return new ArrayList<T>(set);
    }

    /**
     * 自定义当前tv输入字符串的过滤规则。
     * <p/>
     * 关键字与数据项切分后的词或整个数据项比较，包含即显示
     */
    private class SearchFilter extends android.widget.Filter {

        int lastResultCount;

        @Override
        protected FilterResults performFiltering(CharSequence inputStr) {

            FilterResults results = new FilterResults();

            // 高级用法：如果没有过滤器的原始数据还没初始化，那么用当前初始化好的集合ArrayList对象的引用来初始化该过滤器的原始数据，目的为了下面在循环中进行过滤比较
            if (originalItems == null) {
                // The snapshot is taken on the first filtering call and replaced by setItems.
                // Every later filter works from it.
                synchronized (lock) {
                    originalItems = new ArrayList<T>(items);
                }
            }

            // 当前输入的关键字为空---恢复原始数据，生成过滤结果，不为空，再循环比较
            if ((inputStr == null) || (inputStr.length() == 0)) {
                // Null or empty input returns a copy of every original item in original order.
                synchronized (lock) {
                    ArrayList<T> list = new ArrayList<T>(originalItems);
                    results.values = list;
                    results.count = list.size();
                }

            } else {
                // 比较关键字是否被包含
                String prefixString = inputStr.toString().toLowerCase(Locale.CHINESE);

                ArrayList<T> values = originalItems;
                int count = values.size();

                // Matches are collected in a set. An item matched through several words appears
                // once, and the result does not keep the original order.
                final Set<T> newValueSet = new HashSet<T>(count);

                for (int i = 0; i < count; i++) {

                    final T item = values.get(i);
                    final String valueText = item.toString().toLowerCase(Locale.CHINESE);


                    // 拆分结果单词
                    final Set<String> wordSet = wordSets.get(i);
                    // Example: keyword "ab" matches item "Abc" because both sides are lower-cased
                    // and "abc" contains "ab". The whole-item check runs after this loop, so an
                    // item with an empty word set can still match.
                    for (String word : wordSet) {
                        word = word.toString().toLowerCase(Locale.CHINESE); // 忽略大小写匹配

                        // 先与切分后的词比较
                        if (word.indexOf(prefixString) != NO_POSITION) {
                            newValueSet.add(item);
                        }
                    }
                    // 再与整个数据项比较
                    if (valueText.indexOf(prefixString) != NO_POSITION) {
                        newValueSet.add(item);
                    }
                }


                List<T> newValues = toList(newValueSet);
                results.values = newValues;
                results.count = newValues.size();

                // 记录结果数
                lastResultCount = newValues.size();

            }

            return results;
        }

        @Override
        protected void publishResults(CharSequence inputStr, FilterResults results) {
            // Runs on the UI thread after performFiltering ran on a worker thread. Zero results
            // invalidate the data set instead of only reporting a change.
            items = (List<T>) results.values;

            if (results.count > 0) {
                notifyDataSetChanged();
            } else {
                notifyDataSetInvalidated();
            }


        }

        /**
         * 最近一次按关键字过滤得到的结果数
         *
         * @return
         */
        public int getResultCount() {
            return lastResultCount;
        }
    }
}
