/*
 * Shows the user's watch priority rank as an image and lets them raise it after a reward ad.
 * onCreateView hides the rank image, the rank-up button row and the notice row, then asks the
 * server for a reward id and the current rank; the reply decides which row shows. The rank-up
 * button hands off to the parent tab fragment's showRewardAd, and onFinishedRewardAd sends the
 * stored rewardId to raise the rank, then hides both rows and shows a completion message. rewardId
 * and watchPriority are the state these server replies share.
 */
package jp.pelvovo.furimaalert.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import jp.pelvovo.furimaalert.FurimaAlert;
import jp.pelvovo.furimaalert.R;

import org.json.JSONException;
import org.json.JSONObject;

public class WatchPriorityRankFragment extends TabChildFragment {
    private ImageView priorityRankImg;
    private Button priorityRankUpBtn;
    private TextView explainTxt;
    private TextView noticeTxt;
    private ViewGroup rankupBtnLayout;
    private ViewGroup noticeTxtLayout;
    /**
     * Set from each server reply; holds -1 after a reward id reply without priority_rank.
     */
    private int watchPriority = 0;
    /**
     * Empty until the reward id reply brings one, and an empty value keeps the rank-up row hidden;
     * onFinishedRewardAd sends it and clears it once the rank-up succeeds.
     */
    private String rewardId = "";

    public static WatchPriorityRankFragment newInstance() {
        WatchPriorityRankFragment fragment = new WatchPriorityRankFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        ViewGroup rootView = (ViewGroup) inflater.inflate(R.layout.fragment_watch_priority_rank, container, false);

        // Ranking
        priorityRankImg = rootView.findViewById(R.id.priority_rank_img);
        priorityRankUpBtn = rootView.findViewById(R.id.priority_rank_up_btn);
        priorityRankUpBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                confirmRewardAd();
            }
        });

        noticeTxt = rootView.findViewById(R.id.notice_txt);
        // Starts empty; refreshRewardId fills it with the server's msg on a non-ok reply.
        noticeTxt.setText("");

        rankupBtnLayout = rootView.findViewById(R.id.rankup_btn_Layout);
        // Both rows stay hidden until refreshRewardId gets a readable reply, so a failed request
        // leaves neither the button nor the notice on screen.
        rankupBtnLayout.setVisibility(View.GONE);

        noticeTxtLayout = rootView.findViewById(R.id.notice_txt_Layout);
        noticeTxtLayout.setVisibility(View.GONE);

        explainTxt = rootView.findViewById(R.id.explainTxt);
        explainTxt.setText(FurimaAlert.localizedStr("watch_priority_dialog_msg"));

        FurimaAlert.setFontFamilyChildren(rootView, false);
        FurimaAlert.setFontFamily(rootView.findViewById(R.id.titleTxt), true);

        // -1 hides the rank image until the server reports a rank.
        setPriorityRank(-1);
        refreshRewardId();
        return rootView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    @Override
    public String getToolbarTitle() {
        if (getActivity() != null) {
            return getActivity().getString(R.string.other_settings_watch_priority_rank);
        }
        return "";
    }



    /**
     * Any negative rank hides the image but keeps its space (INVISIBLE, not GONE). A rank n loads
     * the drawable named rank_n, so 3 looks up rank_3; getIdentifier returns 0 when no drawable
     * has that name.
     */
    private void setPriorityRank(int priorityRank) {
        if (priorityRank < 0) {
            priorityRankImg.setVisibility(View.INVISIBLE);
        } else {
            priorityRankImg.setVisibility(View.VISIBLE);
            String rankPath = "rank_" + priorityRank;
            int id = getResources().getIdentifier(rankPath, "drawable", getActivity().getPackageName());
            priorityRankImg.setImageResource(id);
        }
    }

    /**
     * A non-ok result with "msg" shows that text but still reads reward_id and priority_rank. A
     * non-ok result without "msg" restarts the app. A missing reward_id shows the notice, and a
     * missing priority_rank hides the rank image.
     */
    private void refreshRewardId() {
        FurimaAlert.httpGetRewardId(getActivity(), new FurimaAlert.OnApiResultCallback() {
            @Override
            public void onResult(JSONObject json) {
                try {
                    // getString throws when result is missing, which lands in the catch and leaves
                    // both rows hidden.
                    String result = json.getString("result");
                    if (!result.equals("ok")) {
                        if (json.has("msg")) {
                            String msg = json.getString("msg");
                            noticeTxt.setText(msg);
                        } else {
                            // error
                            FurimaAlert.restartApp();
                            return;
                        }
                    }
                    // optString gives an empty string for a missing key, and optInt's -1 default
                    // feeds the hide case of setPriorityRank.
                    rewardId = json.optString("reward_id");
                    watchPriority = json.optInt("priority_rank", -1);
                    setPriorityRank(watchPriority);

                    if (rewardId.length() > 0) {
                        rankupBtnLayout.setVisibility(View.VISIBLE);
                        noticeTxtLayout.setVisibility(View.GONE);
                    } else {
                        rankupBtnLayout.setVisibility(View.GONE);
                        noticeTxtLayout.setVisibility(View.VISIBLE);
                    }
                } catch (JSONException e) {
                    return;
                }
            }
        });
    }

    public void confirmRewardAd() {
        // Assumes the parent is a TabParentFragment; the ad itself is shown by the parent.
        TabParentFragment parent = (TabParentFragment) this.getParentFragment();
        parent.showRewardAd();
    }

    public void onFinishedRewardAd() {
        // Sends the rewardId stored by refreshRewardId.
        FurimaAlert.httpWatchPriorityUp(rewardId, getActivity(), new FurimaAlert.OnApiResultCallback() {
            @Override
            public void onResult(JSONObject json) {
                try {
                    // getInt throws if priority_rank is absent; then rank, rewardId and rows stay
                    // as they were and no dialog appears.
                    watchPriority = json.getInt("priority_rank");
                    setPriorityRank(watchPriority);
                    // Clearing the id and hiding both rows means the button comes back only when
                    // refreshRewardId runs again, which in this file happens in onCreateView.
                    rewardId = "";

                    rankupBtnLayout.setVisibility(View.GONE);
                    noticeTxtLayout.setVisibility(View.GONE);

                } catch (JSONException e) {
                    return;
                }

                String msg = FurimaAlert.localizedStr("watch_priority_complete");
                FurimaAlert.showMessageDialog(getActivity(), "", msg, false, null);
            }
        });
    }
}
