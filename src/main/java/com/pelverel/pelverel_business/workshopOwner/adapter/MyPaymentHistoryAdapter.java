/*
 * Binds a list of service requests to payment-history rows. Each row shows the request number, the
 * creation date, the amount with its pelverel and provider shares, and a status line. A null or
 * empty list becomes a single placeholder row showing the no_payment_history text. getItemCount
 * and getItemViewType check the list the same way, and onCreateViewHolder inflates the layout for
 * the type they give. The host context must implement ViewHolderItemClickListener. Taps report the
 * row's request, or -1 and null from the placeholder row.
 */
package com.pelverel.pelverel_business.workshopOwner.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.pelverel.pelverel_business.LogStore;
import com.pelverel.pelverel_business.MyApplication;
import com.pelverel.pelverel_business.R;
import com.pelverel.pelverel_business.beans.RequestData.RequestPojo;
import com.pelverel.pelverel_business.utility.Utils;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class MyPaymentHistoryAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private static final String TAG = MyMechanicsAdapter.class.getSimpleName();
    private static final int VIEW_TYPE_EMPTY_LIST = 0;
    private static final int VIEW_TYPE_NON_EMPTY_LIST = 1;
    LogStore logger;
    private Context mContext;
    /**
     * Never null after construction. A given list is stored by reference, so the mutators also
     * change the caller's list.
     */
    private ArrayList<RequestPojo> mPaymentHistoryList;
    private ViewHolderItemClickListener mViewHolderItemClickListener;

    public MyPaymentHistoryAdapter(Context _context, ArrayList<RequestPojo> _data) {
        this.mContext = _context;
        // A null list is kept as an empty one, so that clear and addAll work on it.
        this.mPaymentHistoryList = _data != null ? _data : new ArrayList<RequestPojo>();
        // The host context must implement ViewHolderItemClickListener, or this cast throws
        // ClassCastException.
        mViewHolderItemClickListener = (ViewHolderItemClickListener) _context;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        RecyclerView.ViewHolder viewHolder = null;
        logger.printLog(TAG, "e", "OnCreateViewHolder: " + viewType);
        switch (viewType) {
            case VIEW_TYPE_EMPTY_LIST:
                View viewEmptyList = LayoutInflater.from(parent.getContext()).inflate(R.layout.no_item_found, parent, false);
                viewEmptyList.setTag("VIEW_EMPTY_LIST");
                viewHolder = new EmptyListViewHolder(viewEmptyList);
                break;
            case VIEW_TYPE_NON_EMPTY_LIST:
                View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_my_payment_history, parent, false);
                view.setTag("VIEW_NON_EMPTY_LIST");
                viewHolder = new PaymentHistoryVHolder(view);
                break;

        }
        return viewHolder;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder _holder, final int _position) {
        if (_holder instanceof PaymentHistoryVHolder) {
            logger.printLog(TAG, "e", "Instance of PaymentHistoryVHolder");
            final PaymentHistoryVHolder paymentHistoryVHolder = (PaymentHistoryVHolder) _holder;
            if (mPaymentHistoryList != null && mPaymentHistoryList.size() > 0) {
                // In range as long as every list change is followed by one of this adapter's
                // notify calls, because getItemCount equals the size whenever this holder type
                // exists.
                final RequestPojo serviceRequest = mPaymentHistoryList.get(_position);
                paymentHistoryVHolder.txt_request_id.setText(serviceRequest.getNumber());

                // The date text is built by Utils from the request's unix creation time.
                String date = Utils.getInstance(mContext).parseDateUnixAt(serviceRequest.getCreated_at_unix());

                // A zero amount hides the pelverel share and its sign. INVISIBLE keeps their space,
                // so the row does not reflow. Both branches set visibility, so a recycled row
                // never keeps an earlier hidden state.
                if (serviceRequest.getAmount() == 0) {
                    paymentHistoryVHolder.txt_pelverel_value.setVisibility(View.INVISIBLE);
                    paymentHistoryVHolder.txt_pelverel_amount.setVisibility(View.INVISIBLE);
                    paymentHistoryVHolder.txt_pelverel_equal_sign.setVisibility(View.INVISIBLE);
                } else {
                    paymentHistoryVHolder.txt_pelverel_value.setVisibility(View.VISIBLE);
                    paymentHistoryVHolder.txt_pelverel_amount.setVisibility(View.VISIBLE);
                    paymentHistoryVHolder.txt_pelverel_equal_sign.setVisibility(View.VISIBLE);
                }
                // Locale.US fixes the format whatever the device locale: 12500 shows as "12,500"
                // and 1234.5 as "1,234.5".
                paymentHistoryVHolder.txt_amount.setText(NumberFormat.getNumberInstance(Locale.US).format(serviceRequest.getAmount()));
                paymentHistoryVHolder.txt_pelverel_value.setText(NumberFormat.getNumberInstance(Locale.US).format(serviceRequest.getPelverelAmount()));
                paymentHistoryVHolder.txt_provider_value.setText(NumberFormat.getNumberInstance(Locale.US).format(serviceRequest.getProviderAmount()));
                paymentHistoryVHolder.txt_request_date.setText(date);
                String status;
                // The scheduled flag takes precedence over the status code. Otherwise the label is
                // looked up in Utils.statusList() by the request's status.
                if (serviceRequest.isScheduled()) {
                    status = "Request Scheduled";
                } else {
                    status = Utils.statusList().get(serviceRequest.getStatus());
                }
                paymentHistoryVHolder.txt_pay_mode.setText(status);
                // The tap reports the row's position at tap time and that row's request.
                paymentHistoryVHolder.layout_parent_item_container.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (mViewHolderItemClickListener != null) {
                            mViewHolderItemClickListener.onItemClickListener(v, paymentHistoryVHolder.getAdapterPosition(), serviceRequest);
                            Log.i(TAG, "Item clicked.");
                        }
                    }
                });
            }

        } else if (_holder instanceof EmptyListViewHolder) {
            Log.i(TAG, "Instance of EmptyListViewHolder");
            EmptyListViewHolder holder = (EmptyListViewHolder) _holder;
            // The placeholder reuses the generic no_item_found layout, so the payment-specific
            // message is set here on every bind.
            String msg = mContext.getResources().getString(R.string.no_payment_history);
            holder.txtErrorMessage.setText(msg);
            holder.txtErrorMessage.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (mViewHolderItemClickListener != null) {
                        // Placeholder taps report position -1 and a null request, so listeners
                        // must allow for a null item.
                        mViewHolderItemClickListener.onItemClickListener(v, -1, null);
                        Log.i(TAG, "Item clicked.");
                    }
                }
            });
        }

    }

    @Override
    public int getItemCount() {
        // Never below 1, so the placeholder row has a slot. An empty list gives 1, and five
        // requests give 5.
        int count = 1;
        if (mPaymentHistoryList != null && mPaymentHistoryList.size() > 0) {
            count = mPaymentHistoryList.size();
        }
        return count;
    }

    @Override
    public int getItemViewType(int position) {
        int viewType;
        // The type depends only on whether the list has items, never on the position, so all rows
        // share one type.
        if (mPaymentHistoryList != null && mPaymentHistoryList.size() > 0) {
            viewType = VIEW_TYPE_NON_EMPTY_LIST;
        } else {
            viewType = VIEW_TYPE_EMPTY_LIST;
        }
        logger.printLog(TAG, "e", "View Type: " + viewType);
        return viewType;
    }

    public void addItem(int _pos, RequestPojo _item) {
        // _pos must be strictly below the current size, so an insert into an empty list or an
        // append at the end is ignored. The full refresh also covers the row count changing.
        if (mPaymentHistoryList != null && _item != null && _pos >= 0 && _pos < mPaymentHistoryList.size()) {
            mPaymentHistoryList.add(_pos, _item);
            notifyDataSetChanged();
        }
    }

    public void removeItem(int _pos) {
        if (mPaymentHistoryList != null && _pos >= 0 && _pos < mPaymentHistoryList.size()) {
            mPaymentHistoryList.remove(_pos);
            // The last item gives way to the placeholder row, which keeps the count at 1.
            if (mPaymentHistoryList.isEmpty())
                notifyDataSetChanged();
            else
                notifyItemRemoved(_pos);
        }
    }

    /**
     * No null check is needed because the constructor never stores a null list. After clear, the
     * placeholder row shows.
     */
    public void clear() {
        mPaymentHistoryList.clear();
        notifyDataSetChanged();
    }

    /**
     * A full refresh, because the first items added also replace the placeholder row.
     */
    public void addAll(List<RequestPojo> list) {
        mPaymentHistoryList.addAll(list);
        notifyDataSetChanged();
    }

    /**
     * Implemented by the host context and called from both row types.
     */
    public interface ViewHolderItemClickListener {
        void onItemClickListener(View _view, int _listItemPostion, RequestPojo _item);
    }

    /**
     * Looks up every payment row view once per inflated layout and applies the app typeface.
     * onBindViewHolder only sets text, visibility and the tap listener.
     */
    class PaymentHistoryVHolder extends RecyclerView.ViewHolder {
        LinearLayout layout_parent_item_container;
        TextView txt_request_id, txt_request_date, txt_amount, txt_pay_mode, txt_pelverel_amount, txt_pelverel_value, txt_provider_amount, txt_provider_value, txt_pelverel_equal_sign;

        public PaymentHistoryVHolder(View itemView) {
            super(itemView);
            layout_parent_item_container = (LinearLayout) itemView.findViewById(R.id.parent_item_container_payment_history);
            txt_request_id = (TextView) itemView.findViewById(R.id.txt_request_id);
            txt_request_date = (TextView) itemView.findViewById(R.id.txt_request_date);
            txt_amount = (TextView) itemView.findViewById(R.id.txt_amount);
            txt_pay_mode = (TextView) itemView.findViewById(R.id.txt_pay_mode);
            txt_pelverel_amount = (TextView) itemView.findViewById(R.id.txt_pelverel_amount);
            txt_pelverel_value = (TextView) itemView.findViewById(R.id.txt_pelverel_value);
            txt_provider_amount = (TextView) itemView.findViewById(R.id.txt_provider_amount);
            txt_provider_value = (TextView) itemView.findViewById(R.id.txt_provider_value);
            txt_pelverel_equal_sign = (TextView) itemView.findViewById(R.id.txt_pelverel_sign);
            txt_request_id.setTypeface(MyApplication.getTypeFace());
            txt_request_date.setTypeface(MyApplication.getTypeFace());
            txt_amount.setTypeface(MyApplication.getTypeFace());
            txt_pay_mode.setTypeface(MyApplication.getTypeFace());
            txt_pelverel_amount.setTypeface(MyApplication.getTypeFace());
            txt_pelverel_value.setTypeface(MyApplication.getTypeFace());
            txt_provider_amount.setTypeface(MyApplication.getTypeFace());
            txt_provider_value.setTypeface(MyApplication.getTypeFace());


        }
    }

    /**
     * Only looks up the message view. Its text and tap handler are set in onBindViewHolder.
     */
    private class EmptyListViewHolder extends RecyclerView.ViewHolder {
        TextView txtErrorMessage;

        public EmptyListViewHolder(View itemView) {
            super(itemView);
            txtErrorMessage = (TextView) itemView.findViewById(R.id.txtErrorMessage);
        }
    }
}
