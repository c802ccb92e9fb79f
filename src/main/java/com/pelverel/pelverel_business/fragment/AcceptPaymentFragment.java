/*
 * Shows the header of an order on the payment-acceptance screen. The view is inflated from
 * order_detail_top and its text views get the app typeface. The customer name and service name
 * come from a JSON string passed in the fragment arguments under "request". On resume the action
 * bar of the hosting MainActivity is titled "Accept Payment", and the cast there assumes
 * MainActivity always hosts this fragment.
 */
package com.pelverel.pelverel_business.fragment;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.pelverel.pelverel_business.MyApplication;
import com.pelverel.pelverel_business.R;
import com.pelverel.pelverel_business.mechanic.MainActivity;

import org.json.JSONObject;

public class AcceptPaymentFragment extends Fragment {
    ImageView userImg;
    TextView userName;
    TextView orderId;
    TextView orderType;
    ImageView orderImg;
    TextView userAdd;
    TextView cost;
    View rootView;
    JSONObject jsonObject;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // The view is not attached here; the fragment manager adds it to container itself.
        rootView = inflater.inflate(R.layout.order_detail_top, container, false);
        return rootView;

    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        orderId = (TextView) view.findViewById(R.id.tv_order_detail_id);
        orderImg = (ImageView) view.findViewById(R.id.iv_order_detail_req);
        userImg = (ImageView) view.findViewById(R.id.order_detail_user_img);
        orderType = (TextView) view.findViewById(R.id.tv_order_detail_req_type);
        userName = (TextView) view.findViewById(R.id.tv_order_detail_user_name);
        cost = (TextView) view.findViewById(R.id.order_detail_cost);

        orderId.setTypeface(MyApplication.getTypeFace());
        orderType.setTypeface(MyApplication.getTypeFace());
        userName.setTypeface(MyApplication.getTypeFace());
        // userAdd is never bound to a view in this layout
        if (userAdd != null) {
            userAdd.setTypeface(MyApplication.getTypeFace());
        }
        cost.setTypeface(MyApplication.getTypeFace());



        // Without arguments the header keeps the layout's default text.
        Bundle bundle = getArguments();
        if (bundle != null) {
            String reponse = bundle.getString("request");
            try {
                // Parsing and every lookup share one try. A missing "customer" or "service" object
                // makes optJSONObject return null, so the chained call throws and the catch leaves
                // the later fields unset; this is why the name is written before the service.
                jsonObject = new JSONObject(reponse);
                String name = jsonObject.optJSONObject("customer").optString("name");
                userName.setText(name.toUpperCase());
                orderType.setText(jsonObject.optJSONObject("service").optString("name"));
                String uri = jsonObject.optJSONObject("service").optString("icon_small_url");


            } catch (Exception e) {
                e.printStackTrace();
            }
        }



    }

    @Override
    public void onResume() {
        super.onResume();
        ((MainActivity) getActivity()).handleApplicationActionBar("Accept Payment", false);

    }
}
