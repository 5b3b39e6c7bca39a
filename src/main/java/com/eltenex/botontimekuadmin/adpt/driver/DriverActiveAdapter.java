/*
 * Binds a list of DriverType objects to rows that each hold one switch labelled with the type's
 * name. Flipping a switch writes its state straight into that DriverType's active field, so the
 * list passed in holds the user's choices; nothing here sends them anywhere.
 */
package com.eltenex.botontimekuadmin.adpt.driver;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Switch;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.eltenex.botontimekuadmin.R;
import com.eltenex.botontimekuadmin.model.DriverType;

import java.util.ArrayList;

/**
 * The driver's vehicle types, each with a switch bound to its active flag.
 */
public class DriverActiveAdapter extends RecyclerView.Adapter<DriverActiveAdapter.ViewHolder> {
    private final Context context;
    private final ArrayList<DriverType> types;

    /**
     * The list is kept by reference, so changes the caller makes to it need a notify call before
     * they show.
     */
    public DriverActiveAdapter(Context context, ArrayList<DriverType> types) {
        this.context = context;
        this.types = types;
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new ViewHolder(LayoutInflater.from(context).inflate(R.layout.frame_driver_active, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        DriverType type = types.get(position);
        // A recycled holder still carries the listener of its previous row; clearing it first
        // stops setChecked from writing this row's state into that other DriverType.
        holder.activeSwitch.setOnCheckedChangeListener(null);
        holder.activeSwitch.setText(type.name);
        holder.activeSwitch.setChecked(type.active);
        holder.activeSwitch.setOnCheckedChangeListener((button, checked) -> type.active = checked);
    }

    @Override
    public int getItemCount() {
        return types.size();
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {
        public final Switch activeSwitch;

        public ViewHolder(View v) {
            super(v);
            activeSwitch = v.findViewById(R.id.active_switch);
        }
    }
}
