/*
 * Base adapter for sectioned lists in which each entry reports an int view type. This class
 * creates and binds only header rows (VIEW_HEADER), from BindDataHeader. BindDataItem wraps any
 * payload with a caller-chosen view type; for those types onCreateViewHolder here returns null and
 * onBindViewHolder does nothing. dataList is protected so subclasses share it.
 */
package jp.pelvovo.furimaalert.holder;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

import jp.pelvovo.furimaalert.R;

public class MyRecyclerViewAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    public static int VIEW_HEADER = 0;
    public static int VIEW_ITEM = 1;

    public interface IBindData {
        int getBindDataType();
    }

    public static class BindDataHeader extends HeaderViewHolder.HeaderViewHolderData implements IBindData {
        public BindDataHeader(String id, String name) {
            super(id, name);
        }

        @Override
        public int getBindDataType() {
            return MyRecyclerViewAdapter.VIEW_HEADER;
        }
    }
    /**
     * viewtype must not equal VIEW_HEADER, or onBindViewHolder casts the item to BindDataHeader
     * and throws ClassCastException.
     */
    public static class BindDataItem<T> implements IBindData {
        public T data;
        public int viewtype;

        public BindDataItem(T data, int viewtype) {
            this.data = data;
            this.viewtype = viewtype;
        }

        @Override
        public int getBindDataType() {
            return this.viewtype;
        }
    }

    protected List<IBindData> dataList;

    /**
     * The list is kept by reference, not copied, so a caller that changes it must notify the
     * adapter.
     */
    public MyRecyclerViewAdapter(List<IBindData> itemList) {
        dataList = itemList;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(final ViewGroup parent, int viewType) {
        RecyclerView.ViewHolder holder = null;

        if(viewType == VIEW_HEADER){
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.fragment_listheader, parent, false);
            holder = new HeaderViewHolder(view);
        }
        return holder;
    }

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder holder, int position) {
        IBindData iBindData = dataList.get(position);
        int bindDataType = iBindData.getBindDataType();

        if(bindDataType == VIEW_HEADER){
            BindDataHeader bindData = (BindDataHeader)iBindData;
            HeaderViewHolder viewHolder = (HeaderViewHolder)holder;
            viewHolder.refresh(bindData);
        }
    }

    @Override
    public int getItemViewType(int position) {
        // The int each entry reports arrives as viewType in onCreateViewHolder, which is how
        // headers get their layout.
        return dataList.get(position).getBindDataType();
    }

    @Override
    public int getItemCount() {
        return dataList.size();
    }
}
