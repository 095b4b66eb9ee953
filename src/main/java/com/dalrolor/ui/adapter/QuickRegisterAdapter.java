/*
 * Shows quick-registration entries: doctor photo, name, rank and specialty, hospital, department,
 * registration date and time, and the patient's real name. Photos load through ImageLoaderHelper
 * with options built once in the constructor; these show a placeholder for empty or failed URLs
 * and fade in over 300 ms. openDoctorDetail packs an entry into an eight-string array plus the
 * doctor id and starts DoctorDetailActivity, looking up local hospital and department ids through
 * the DAOs. The context must be an Activity, since the constructor casts it.
 */
package com.dalrolor.ui.adapter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.DatabaseUtils;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;
import com.dalrolor.R;
import com.dalrolor.dao.DepartmentDao;
import com.dalrolor.dao.HospitalDao;
import com.dalrolor.common.image.loader.ImageLoaderHelper;
import com.dalrolor.entities.QuickToRegisterEntity;
import com.dalrolor.ui.activity.registration.DoctorDetailActivity;

import java.util.List;

public class QuickRegisterAdapter extends BaseAdapter {

    private final static String TAG = "QuickToRegisterAdapter";

    private DisplayImageOptions displayOptions;
    /**
     * IN_SAMPLE_POWER_OF_2 lets the loader decode at 1/2, 1/4 and so on of the source size, which
     * keeps avatar bitmaps small.
     */
    private ImageScaleType scaleType = ImageScaleType.IN_SAMPLE_POWER_OF_2;

    private Context context;
    private Activity activity;
    private List<QuickToRegisterEntity> entities;

    public QuickRegisterAdapter(Context context, List<QuickToRegisterEntity> items) {
        this.context = context;
        entities = items;
        // Fills displayOptions as a side effect, and it runs here so the field is set before the
        // first getView.
        buildDisplayOptions(true, scaleType);
        activity = (Activity) context;
    }

    /**
     * Appends to the list given at construction, which the caller shares. With a null list nothing
     * happens.
     */
    public void addEntities(List<QuickToRegisterEntity> items) {
        if (entities != null) {
            entities.addAll(items);
            notifyDataSetChanged();
        }
    }

    @Override
    public int getCount() {
        return entities.size();
    }

    @Override
    public Object getItem(int position) {
        return entities.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    static final class QuickRegisterViewHolder {
        public ImageView avatar;
        public TextView name;
        public TextView rank;
        public TextView goodAt;
        public TextView hospital;
        public TextView department;
        public TextView order;
        public TextView regDate;
        public TextView regTime;
        public TextView realName;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        QuickRegisterViewHolder holder = null;
        // Finds all ten child views once per new row and keeps them in a holder tag. Recycled rows
        // reuse that holder.
        if (convertView == null) {
            holder = new QuickRegisterViewHolder();
            convertView = LayoutInflater.from(context).inflate(R.layout.adapter_user_quicktoregister1, null);
            holder.avatar = (ImageView) convertView.findViewById(R.id.img_ic);
            holder.name = (TextView) convertView.findViewById(R.id.tv_name);
            holder.rank = (TextView) convertView.findViewById(R.id.tv_rank);
            holder.goodAt = (TextView) convertView.findViewById(R.id.tv_good_at);
            holder.hospital = (TextView) convertView.findViewById(R.id.tv_hospital);
            holder.department = (TextView) convertView.findViewById(R.id.tv_department);
            holder.order = (TextView) convertView.findViewById(R.id.tv_order);
            holder.regDate = (TextView) convertView.findViewById(R.id.tv_regdate);
            holder.regTime = (TextView) convertView.findViewById(R.id.tv_regtime);
            holder.realName = (TextView) convertView.findViewById(R.id.tv_realname);
            convertView.setTag(holder);
        } else {
            holder = (QuickRegisterViewHolder) convertView.getTag();
        }

        final QuickToRegisterEntity entity = entities.get(position);

        // Runs on every bind, so a recycled ImageView is pointed at this entry's photo URL.
        ImageLoaderHelper.displayImage(entity.doctorphoto, holder.avatar, displayOptions);

        holder.name.setText(entity.doctorname);
        holder.rank.setText(entity.doctorrank);
        holder.goodAt.setText(entity.doctorspecialty);
        holder.hospital.setText(entity.hospitalname);
        holder.department.setText(entity.departmentname);
        holder.regDate.setText(entity.regdate);
        holder.regTime.setText(entity.regtime);
        holder.realName.setText(entity.realname);

        return convertView;
    }

    private void openDoctorDetail(QuickToRegisterEntity entity) {
        // Each index has a fixed meaning: 0 photo, 1 name, 2 rank, 3 registration count, 4
        // collection count, 5 local hospital id, 6 local department id, 7 review count.
        String[] params = new String[8];
        params[0] = entity.doctorphoto;
        params[1] = entity.doctorname;
        params[2] = entity.doctorrank;
        params[3] = String.valueOf(entity.countofreghistory);
        params[4] = String.valueOf(entity.countofcollection);
        // The entry's hospital id is compared with the code column. sqlEscapeString quotes and
        // escapes it as an SQL string literal. The first match's hid goes in slot 5, and because
        // hid is read directly, a matching row must exist.
        String hospitalWhereArgs = "code=" + DatabaseUtils.sqlEscapeString(String.valueOf(entity.hospitalid));
        params[5] = String.valueOf(HospitalDao.queryFirst(context, hospitalWhereArgs, null, false).hid);
        // The LIKE pattern has % on both sides, so any subDepartment that contains the department
        // name matches, and the first match's did fills slot 6. For example, the name "B" matches
        // "ABC".
        String departmentWhereArgs = "subDepartment like " + DatabaseUtils.sqlEscapeString("%" + entity.departmentname + "%");
        params[6] = String.valueOf(DepartmentDao.queryFirst(context, departmentWhereArgs, null, false).did);
        params[7] = String.valueOf(entity.countofreview);

        Intent intent = new Intent(activity, DoctorDetailActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        intent.putExtra("doctorId", Long.valueOf(entity.doctorid));
        intent.putExtra("params", params);

        activity.startActivity(intent);
    }

    private DisplayImageOptions buildDisplayOptions(boolean highQuality, ImageScaleType mode) {
        DisplayImageOptions.Builder builder = new DisplayImageOptions.Builder();

        builder.showImageForEmptyUri(R.drawable.ic_personage);
        builder.showImageOnFail(R.drawable.ic_personage);

        builder.cacheOnDisk(true);
        builder.considerExifParams(true);

        builder.imageScaleType(mode);
        builder.displayer(new FadeInBitmapDisplayer(300));

        // RGB_565 stores 2 bytes per pixel instead of 4 for ARGB_8888, which halves avatar memory.
        builder.bitmapConfig(highQuality ? Bitmap.Config.RGB_565 : Bitmap.Config.RGB_565);

        displayOptions = builder.build();
        return displayOptions;
    }

}
