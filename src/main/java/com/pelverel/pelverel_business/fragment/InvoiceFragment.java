/*
 * Builds the receipt shown after a job from the "event" argument, which is parsed as JSON holding
 * the request, an optional dispute and a "render" object. Header views take the customer, request
 * number, service and images from the request, and the request status decides whether a dispute
 * line is shown or hidden. Gson maps the render object onto Render, whose sections, subsections
 * and items are inflated as rows into the scroll container. A rounding block and a final total
 * follow, and the final total is also copied to the header cost. The Close button pops
 * MainActivity's back stack.
 */
package com.pelverel.pelverel_business.fragment;

import android.graphics.Typeface;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.squareup.picasso.Picasso;
import com.pelverel.pelverel_business.MyApplication;
import com.pelverel.pelverel_business.R;
import com.pelverel.pelverel_business.invoiceRender.Render;
import com.pelverel.pelverel_business.mechanic.MainActivity;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Class to display the Invoice post job done
 */

public class InvoiceFragment extends Fragment {

    View rootView;
    /**
     * The whole event JSON. It stays null if the argument fails to parse, and then every later
     * lookup throws inside its own try.
     */
    JSONObject invoice;
    /**
     * Receipt model filled by Gson. If its sections are null, only the rounding and totals blocks
     * are added.
     */
    Render render;

    LinearLayout disputeContainer;

    TextView disputeText;
    ScrollView scrollView;
    Bundle bundle;
    Button bv_close;
    ViewGroup viewGroup;
    String TAG = "InvoiceFragment";

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        rootView = inflater.inflate(R.layout.invoice_fragment, container, false);
        return rootView;

    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Rows are appended to this container, which is the scroll view's content, so each added
        // view lengthens the scrollable receipt.
        viewGroup = (ViewGroup) view.findViewById(R.id.ll_invoice_frag_scroll_container);
        scrollView = (ScrollView) view.findViewById(R.id.invoice_frag_scroll_view);
        disputeText = (TextView) view.findViewById(R.id.dispute_text);
        disputeContainer = (LinearLayout) view.findViewById(R.id.dispute_container);
        TextView orderId = (TextView) view.findViewById(R.id.order_detail_service_id);
        ImageView orderImg = (ImageView) view.findViewById(R.id.iv_order_detail_req);
        ImageView userImg = (ImageView) view.findViewById(R.id.order_detail_user_img);
        TextView orderType = (TextView) view.findViewById(R.id.tv_order_detail_req_type);
        TextView userName = (TextView) view.findViewById(R.id.tv_order_detail_user_name);
        TextView tv_cost_top = (TextView) view.findViewById(R.id.order_detail_cost);
        bv_close = (Button) view.findViewById(R.id.bv_close);

        orderType.setTypeface(MyApplication.getTypeFace());
        userName.setTypeface(MyApplication.getTypeFace());
        orderId.setTypeface(MyApplication.getTypeFace());
        tv_cost_top.setTypeface(MyApplication.getTypeFace());

        bundle = getArguments();
        if (bundle != null) {
            try {
                String event = bundle.getString("event");
                // Parsing, the header fill and the receipt build are separate try blocks, so a
                // failure in the header does not stop the receipt rows from being built.
                invoice = new JSONObject(event);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            try {
                userName.setText(invoice.optJSONObject("request").optJSONObject("customer").optString("name"));
                orderId.setText(invoice.optJSONObject("request").optString("number"));
                orderType.setText(invoice.optJSONObject("request").optJSONObject("service").optString("name"));
                String uri = invoice.optJSONObject("request").optJSONObject("service").optString("icon_small_url");
                if (!uri.equals(""))
                    Picasso.with(getActivity()).load(uri).into(orderImg);
                if (!invoice.optJSONObject("request").optJSONObject("customer").optString("picture").equals(""))
                    Picasso.with(getActivity()).load(invoice.optJSONObject("request").optJSONObject("customer").optString("picture")).into(userImg);
                // Only a request status of exactly 9 shows the dispute title from the "dispute"
                // object; any other status hides the whole dispute row.
                if (invoice.optJSONObject("request").optInt("status") == 9) {
                    disputeText.setText("Dispute: " + invoice.optJSONObject("dispute").optString("title"));
                } else {
                    disputeContainer.setVisibility(View.GONE);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            try {
                Gson gson = new Gson();
                render = new Render();
                // A missing "render" object makes toString throw, and the catch then leaves the
                // receipt body and both totals empty.
                render = gson.fromJson(invoice.optJSONObject("render").toString(), Render.class);
                View v = null;
                View subsec = null;
                ViewGroup subsection_container = null;
                if (render.getSections() != null) {
                    for (int i = 0; i < render.getSections().length; i++) {
                        // Each section gets its own invoice_subsection view. It is inflated
                        // against viewGroup for its layout params and added explicitly below.
                        v = LayoutInflater.from(getActivity()).inflate(R.layout.invoice_subsection, viewGroup, false);
                        if (v.getParent() != null) {
                            ((ViewGroup) v.getParent()).removeView(v);
                        }
                        viewGroup.addView(v);
                        // The new section is fetched back by index, which assumes the container
                        // held exactly two children before the first section was added; section 0
                        // is child 2 and section 1 is child 3. Changing the container's fixed
                        // children in the layout shifts this offset.
                        subsection_container = (ViewGroup) viewGroup.getChildAt(i + 2).findViewById(R.id.invoice_subsection);
                        if (render.getSections()[i].getSubsections() != null) {
                            for (int j = 0; j < render.getSections()[i].getSubsections().length; j++) {
                                if (render.getSections()[i].getSubsections()[j].getItems() != null) {
                                    for (int k = 0; k < render.getSections()[i].getSubsections()[j].getItems().length; k++) {
                                        subsec = LayoutInflater.from(getActivity()).inflate(R.layout.invoice_item, subsection_container, false);
                                        if (subsec.getParent() != null) {
                                            ((ViewGroup) subsec.getParent()).removeView(subsec);
                                        }
                                        TextView item1 = (TextView) subsec.findViewById(R.id.invoice_item1);
                                        TextView item2 = (TextView) subsec.findViewById(R.id.invoice_item2);
                                        TextView item3 = (TextView) subsec.findViewById(R.id.invoice_item3);
                                        // Each item is a row of three text columns, and the item's
                                        // getBold sets all three at once, so a row is never partly
                                        // bold.
                                        if (render.getSections()[i].getSubsections()[j].getItems()[k].getBold()) {
                                            item1.setTypeface(MyApplication.getTypeFace(), Typeface.BOLD);
                                            item2.setTypeface(MyApplication.getTypeFace(), Typeface.BOLD);
                                            item3.setTypeface(MyApplication.getTypeFace(), Typeface.BOLD);
                                        } else {
                                            item1.setTypeface(MyApplication.getTypeFace());
                                            item2.setTypeface(MyApplication.getTypeFace());
                                            item3.setTypeface(MyApplication.getTypeFace());
                                        }
                                        item1.setText(render.getSections()[i].getSubsections()[j].getItems()[k].getItem1());
                                        item2.setText(render.getSections()[i].getSubsections()[j].getItems()[k].getItem2());
                                        item3.setText(render.getSections()[i].getSubsections()[j].getItems()[k].getItem3());
                                        subsection_container.addView(subsec);
                                    }
                                }
                                // A top_dark separator goes between subsections but not after the
                                // last one; three subsections produce two separators.
                                if (j < render.getSections()[i].getSubsections().length - 1) {
                                    View line = LayoutInflater.from(getActivity()).inflate(R.layout.top_dark, subsection_container, false);
                                    if (line.getParent() != null) {
                                        ((ViewGroup) line.getParent()).removeView(line);
                                    }
                                    subsection_container.addView(line);
                                }
                            }
                        }
                    }

                }
                // After all sections, a block with the total and the rounding amount is appended,
                // each shown as Render returns it.
                View rounding_section = LayoutInflater.from(getActivity()).inflate(R.layout.invoice_item_rounding, viewGroup, false);
                if (rounding_section.getParent() != null) {
                    ((ViewGroup) rounding_section.getParent()).removeView(rounding_section);
                }
                TextView tv_total1 = (TextView) rounding_section.findViewById(R.id.tv_total1);
                TextView tv_total2 = (TextView) rounding_section.findViewById(R.id.tv_total2);
                TextView tv_rounding1 = (TextView) rounding_section.findViewById(R.id.tv_rounding1);
                TextView tv_rounding2 = (TextView) rounding_section.findViewById(R.id.tv_rounding2);
                tv_total1.setTypeface(MyApplication.getTypeFace(), Typeface.BOLD);
                tv_total2.setTypeface(MyApplication.getTypeFace(), Typeface.BOLD);
                tv_rounding1.setTypeface(MyApplication.getTypeFace(), Typeface.BOLD);
                tv_rounding2.setTypeface(MyApplication.getTypeFace(), Typeface.BOLD);
                tv_total1.setText("Total");
                tv_total2.setText(render.getTotal());
                tv_rounding1.setText("Rounding off");
                tv_rounding2.setText(render.getRounding());
                viewGroup.addView(rounding_section);
                View total_section = LayoutInflater.from(getActivity()).inflate(R.layout.invoice_subsection_total, viewGroup, false);
                if (total_section.getParent() != null) {
                    ((ViewGroup) total_section.getParent()).removeView(total_section);
                }
                TextView tv_finaltotal1 = (TextView) total_section.findViewById(R.id.invoice_final_total1);
                TextView tv_finaltotal2 = (TextView) total_section.findViewById(R.id.invoice_final_total2);
                tv_finaltotal1.setTypeface(MyApplication.getTypeFace(), Typeface.BOLD);
                tv_finaltotal2.setTypeface(MyApplication.getTypeFace(), Typeface.BOLD);
                tv_finaltotal1.setText("Total");
                // Concatenation turns the final total into text, so setText shows its value
                // whatever type getTotal_final returns.
                tv_finaltotal2.setText("" + render.getTotal_final());
                viewGroup.addView(total_section);
                // The header cost repeats the final total so it is visible without scrolling.
                tv_cost_top.setText("" + render.getTotal_final());
                // Asks the scroll view to jump to the bottom, where the totals were just appended.
                scrollView.fullScroll(ScrollView.FOCUS_DOWN);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // Registered outside the arguments check, so Close works even when no receipt was built.
        bv_close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                MainActivity mainActivity = (MainActivity) getActivity();
                mainActivity.popStack();
            }
        });

    }

    @Override
    public void onResume() {
        // Titles the action bar "View Receipt" each time the fragment resumes; the cast assumes
        // MainActivity hosts it.
        super.onResume();
        ((MainActivity) getActivity()).handleApplicationActionBar("View Receipt", false);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }
}
