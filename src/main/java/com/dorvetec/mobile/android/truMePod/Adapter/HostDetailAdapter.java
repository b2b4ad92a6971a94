/*
 * Shows hosts as cards with a name, a starred mobile number from MyUtility.getNumberInStar, and a
 * decoded picture or an initials thumbnail. Tapping a card packs the host's name, mobile number
 * and user id into a JSON string and opens CreatePassActivity with it. The isOfficeLoc flag given
 * at construction goes unchanged into the OfficeLoc extra on every tap. The click listener is set
 * once per holder in initView rather than on each bind.
 */
package com.dorvetec.mobile.android.truMePod.Adapter;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;

import com.dorvetec.mobile.android.truMePod.Activity.SelfRegistration.CreatePassActivity;
import com.dorvetec.mobile.android.truMePod.R;
import com.dorvetec.mobile.android.truMePod.Utility.InitialsThumbnailUtility;
import com.dorvetec.mobile.android.truMePod.Utility.MyUtility;
import com.dorvetec.mobile.android.truMePod.model.HostDetailModel;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class HostDetailAdapter extends RecyclerView.Adapter<HostDetailAdapter.HostDetailHolder> {

    private Context context;
    private List<HostDetailModel.HostData> hostDataList;
    private boolean isOfficeLoc;

    public HostDetailAdapter(Context context, List<HostDetailModel.HostData> hostDataList, boolean isOfficeLoc) {
        this.context = context;
        this.hostDataList = hostDataList;
        this.isOfficeLoc = isOfficeLoc;
    }

    @NonNull
    @Override
    public HostDetailHolder onCreateViewHolder(@NonNull ViewGroup viewGroup, int i) {
        // Inflated against the parent without attaching, so the XML layout params resolve for the
        // RecyclerView; the next line then replaces them with full width and content height.
        View view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.card_host_details, viewGroup, false);
        view.setLayoutParams(new RecyclerView.LayoutParams(RecyclerView.LayoutParams.MATCH_PARENT,
                RecyclerView.LayoutParams.WRAP_CONTENT));
        return new HostDetailHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull HostDetailHolder hostDetailHolder, int pos) {
        String name = hostDataList.get(pos).getName();
        hostDetailHolder.hostName.setText(name);
        hostDetailHolder.hostNumber.setText(MyUtility.getNumberInStar(hostDataList.get(pos).getMobileNo()));

        String images = hostDataList.get(pos).getImages();
        // A null or empty image string falls back to an initials thumbnail built from the host
        // name.
        if (images != null && !images.equals("")) {
            hostDetailHolder.hostImage.setImageBitmap(MyUtility.stringToBitmap(images));
        } else {
            InitialsThumbnailUtility.setInitialThumbnail(context, hostDetailHolder.hostImage, name);
        }
    }

    @Override
    public int getItemCount() {
        return hostDataList.size();
    }

    public class HostDetailHolder extends RecyclerView.ViewHolder {

        private CardView hostCard;
        private TextView hostName, hostNumber;
        private CircleImageView hostImage;

        private HostDetailHolder(@NonNull final View itemView) {
            super(itemView);
            initView(itemView);
        }

        private void initView(View v) {
            hostName = v.findViewById(R.id.tv_host_detail_name);
            hostNumber = v.findViewById(R.id.tv_host_detail_number);
            hostCard = v.findViewById(R.id.cv_host_detail);
            hostImage = v.findViewById(R.id.iv_host_image);

            // Because this listener is set once per holder, it finds its host through
            // getAdapterPosition at tap time rather than from a bound index.
            hostCard.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The whole host name goes under the firstName key, and the object reaches the
                    // activity as a string in the HostData extra.
                    JSONObject hostObj = new JSONObject();
                    try {
                        hostObj.put("firstName", hostDataList.get(getAdapterPosition()).getName());
                        hostObj.put("mobileNo", hostDataList.get(getAdapterPosition()).getMobileNo());
                        hostObj.put("userId", hostDataList.get(getAdapterPosition()).getUserId());
                        // SubLocation is always false and Facilitator always true for hosts
                        // started from this adapter; only OfficeLoc varies, and it does so per
                        // adapter.
                        context.startActivity(new Intent(context, CreatePassActivity.class)
                                .putExtra("HostData", hostObj.toString())
                                .putExtra("SubLocation", false)
                                .putExtra("Facilitator", true)
                                .putExtra("OfficeLoc", isOfficeLoc));
                    } catch (JSONException e) {
                        // If a put throws, the exception is only printed and no activity is
                        // started.
                        e.printStackTrace();
                    }
                }
            });
        }
    }
}
