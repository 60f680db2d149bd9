/*
 * Shows each Hotspot as one RecyclerView row with its SSID, host name, an optional distance and a
 * connect button. Rows are built from item_hotspot, filled in onBindViewHolder from the current
 * list, and button taps go to the listener given to the constructor. updateList swaps in a new
 * list and redraws all rows.
 */
package com.dortevex.vitmesh.adapters;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.dortevex.vitmesh.R;
import com.dortevex.vitmesh.models.Hotspot;
import com.google.android.material.button.MaterialButton;

import java.util.List;

public class HotspotAdapter extends RecyclerView.Adapter<HotspotAdapter.ViewHolder> {

    /**
     * Stored as given, not copied, so the caller's list and this adapter share the same items
     * until updateList replaces it.
     */
    private List<Hotspot> hotspotList;

    // Callback for connect button clicks
    private OnConnectClickListener listener;

    public interface OnConnectClickListener {
        void onConnectClick(Hotspot hotspot);
    }
    // Takes the hotspot list and the click listener
    public HotspotAdapter(List<Hotspot> hotspotList, OnConnectClickListener listener) {
        this.hotspotList = hotspotList;
        this.listener = listener;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_hotspot, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        Hotspot hotspot = hotspotList.get(position);
        holder.ssidText.setText(hotspot.getSsid());
        holder.hostNameText.setText("Hosted by " + hotspot.getDisplayName());
        // Distance is shown only when it is strictly positive, so 0.0 leaves just "Hosted by …";
        // 2.345 becomes " · 2.3 km away", with the decimal separator set by the default locale.
        if (hotspot.getDistanceKm() > 0.0){
            holder.hostNameText.append(" · " + String.format("%.1f", hotspot.getDistanceKm()) + " km away");
        }
        // Set again on every bind, so a recycled row always acts on the hotspot it shows now; a
        // null listener makes the tap do nothing.
        holder.connectBtn.setOnClickListener(v -> {
            if (listener != null) {
                listener.onConnectClick(hotspot);
            }
        });
    }

    @Override
    public int getItemCount() {
        return hotspotList.size();
    }

    public void updateList(List<Hotspot> newList) {
        this.hotspotList = newList;
        // No diff is computed, so every visible row is rebound.
        notifyDataSetChanged();
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {
        TextView ssidText, hostNameText;
        MaterialButton connectBtn;

        public ViewHolder(View itemView) {
            super(itemView);
            ssidText = itemView.findViewById(R.id.ssidText);
            hostNameText = itemView.findViewById(R.id.hostNameText);
            connectBtn = itemView.findViewById(R.id.connectBtn);
        }
    }
}
