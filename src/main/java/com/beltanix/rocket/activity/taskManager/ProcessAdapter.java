/*
 * Presents running processes in a ListView as two sections: user processes, then system processes,
 * each preceded by a header row showing its count. Flat list positions map onto the two lists held
 * by reference from the caller. Position 0 is the user header, 1 through userApps.size() are user
 * rows, userApps.size()+1 is the system header, and the rest are system rows. getView picks one of
 * two row layouts by view type and binds it through a holder cached in the view's tag. Whether the
 * system section appears at all is read from the "show_system" preference on each getCount call.
 */
package com.beltanix.rocket.activity.taskManager;

import android.content.Context;
import android.text.format.Formatter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.beltanix.rocket.R;
import com.beltanix.rocket.model.AppInfo;
import com.beltanix.rocket.util2.PrefsHelper;

import java.util.ArrayList;

public class ProcessAdapter extends BaseAdapter {
    private LayoutInflater inflater;
    private Context context;
    /**
     * Both lists are the caller's own instances, so changes the caller makes to them in place show
     * up after notifyDataSetChanged.
     */
    private ArrayList<AppInfo> userApps;
    private ArrayList<AppInfo> systemApps;

    public ProcessAdapter(Context context, ArrayList<AppInfo> userApps, ArrayList<AppInfo> systemApps) {
        this.context = context;
        inflater = LayoutInflater.from(context);
        this.userApps = userApps;
        this.systemApps = systemApps;
    }

    private void bindProcessRow(AppInfo appInfo, ProcessViewHolder holder) {
        holder.imageView.setImageDrawable(appInfo.icon);
        holder.nameText.setText(appInfo.appName);
        holder.memoText.setText(Formatter.formatFileSize(context, appInfo.memorySize));
        // The app's own package gets an invisible checkbox, so it is not offered for selection.
        // INVISIBLE rather than GONE keeps the row's layout unchanged.
        if (appInfo.packageName.equals(context.getPackageName())) {
            holder.checkBox.setVisibility(View.INVISIBLE);
        } else {
            holder.checkBox.setVisibility(View.VISIBLE);
        }
        // The checkbox mirrors the model flag on every bind, because a recycled view still carries
        // the previous row's state.
        holder.checkBox.setChecked(appInfo.checked);
    }

    /**
     * Header text depends only on position: position 0 shows the user count, and the other header
     * position shows the system count.
     */
    private void bindHeaderRow(AppInfo appInfo, HeaderViewHolder holder, int position) {
        if (position == 0) {
            holder.headerText.setText("用户进程(" + userApps.size() + ")");
        } else {
            holder.headerText.setText("系统进程(" + systemApps.size() + ")");
        }
    }

    /**
     * Maps a flat position to an item. With 3 user apps, position 5 gives systemApps.get(5 - 3 -
     * 2), index 0, while positions 0 and 4 give null.
     */
    public AppInfo getProcess(int position) {
        // positions 0 and userApps.size() + 1 are the section headers
        if (position == 0 || position == userApps.size() + 1) return null;
        if (position < userApps.size() + 1) {
            return userApps.get(position - 1);
        } else {
            return systemApps.get(position - userApps.size() - 2);
        }
    }

    @Override
    public int getCount() {
        // With show_system off, the count stops at userApps.size()+1, which cuts off the system
        // header and rows. With 3 user and 2 system apps it is 7 when on and 4 when off.
        return PrefsHelper.getBoolean(context, "show_system", true) ? userApps.size() + systemApps.size() + 2 : userApps.size() + 1;
    }

    @Override
    public Object getItem(int position) {
        return getProcess(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public int getItemViewType(int position) {
        // Type 0 is a header and type 1 a process row. Both values stay below getViewTypeCount, so
        // the list hands back a recycled view of the matching layout.
        if (position == 0 || position == userApps.size() + 1) {
            return 0;
        } else {
            return 1;
        }
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        int type = getItemViewType(position);
        switch (type) {
            case 0:
                // A new view is inflated only when no recycled one of this type is given. The
                // holder stored as its tag saves repeating findViewById on each bind.
                if (convertView == null) {
                    convertView = inflater.inflate(R.layout.item_app_header_list, null);
                    convertView.setTag(new HeaderViewHolder(convertView));
                }
                bindHeaderRow(getProcess(position), (HeaderViewHolder) convertView.getTag(), position);
                break;
            case 1:
                if (convertView == null) {
                    convertView = inflater.inflate(R.layout.item_process_info_list, null);
                    convertView.setTag(new ProcessViewHolder(convertView));
                }
                bindProcessRow(getProcess(position), (ProcessViewHolder) convertView.getTag());
                break;
        }
        return convertView;
    }

    @Override
    public int getViewTypeCount() {
        return 2;
    }

    protected class HeaderViewHolder {
        private final TextView headerText;

        public HeaderViewHolder(View convertView) {
            headerText = (TextView) convertView.findViewById(R.id.tv_app_header);
        }
    }

    protected class ProcessViewHolder {
        private final ImageView imageView;
        private final TextView nameText;
        private final TextView memoText;
        private final CheckBox checkBox;

        public ProcessViewHolder(View convertView) {
            imageView = (ImageView) convertView.findViewById(R.id.iv_process_icon);
            nameText = (TextView) convertView.findViewById(R.id.tv_process_name);
            memoText = (TextView) convertView.findViewById(R.id.tv_process_memory);
            checkBox = (CheckBox) convertView.findViewById(R.id.cb_process);
        }
    }
}
