/*
 * Shows a grid of plugin entries for the current chat, and a tap on one calls its setLabel with
 * the chat id and group flag. The plugins list is the same list the ArrayAdapter holds, so
 * setPlugins refills it in place and notifies the adapter if one exists. The chat id and group
 * flag are saved in the instance state and restored in onCreate, but the plugin list is not.
 */
package com.dalsalix.messenger.message.sendpanel;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.dalsalix.messenger.ui.BaseFrag;

import java.util.ArrayList;
import java.util.List;

import unnamed.ResourceIds;
import unnamed.TabHeader;

public class PluginsFragment extends BaseFrag {

    private GridView gridView;
    private List<TabHeader> plugins = new ArrayList<>();
    private PluginAdapter pluginAdapter;

    private String rpcJid;
    private boolean isGroup;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState != null) {
            rpcJid = savedInstanceState.getString("rpc_jid");
            isGroup = savedInstanceState.getBoolean("is_group");
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        outState.putString("rpc_jid", rpcJid);
        outState.putBoolean("is_group", isGroup);
        super.onSaveInstanceState(outState);
    }

    public void setChatInfo(String rpcJid, boolean isGroup) {
        this.rpcJid = rpcJid;
        this.isGroup = isGroup;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(ResourceIds.LayoutRes.plugin_panel_layout, container,
                false);
    }

    @Override
    public void onViewCreated(View v, Bundle savedInstanceState) {
        super.onViewCreated(v, savedInstanceState);
        gridView = (GridView) v.findViewById(ResourceIds.IdRes.gridview);
        pluginAdapter = new PluginAdapter(getActivity(),
                plugins);
        gridView.setAdapter(pluginAdapter);

        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                TabHeader tabHeader = pluginAdapter.getItem(position);
                tabHeader.setLabel(rpcJid, isGroup);
            }
        });
    }

    /**
     * Can be called before the view exists: the list is filled now and the adapter created later
     * in onViewCreated shows it.
     */
    public void setPlugins(List<TabHeader> plugins) {
        this.plugins.clear();
        this.plugins.addAll(plugins);
        if (null != this.pluginAdapter) {
            pluginAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Uses plugin_item_layout; the base class sets plugin_name from the item's toString, and
     * getView then overwrites it with the title and sets the icon.
     */
    private final static class PluginAdapter extends ArrayAdapter<TabHeader> {

        public PluginAdapter(Context context, List<TabHeader> plugins) {
            super(context, ResourceIds.LayoutRes.plugin_item_layout, ResourceIds.IdRes.plugin_name, plugins);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view = super.getView(position, convertView, parent);
            ((ImageView) view.findViewById(ResourceIds.IdRes.plugin_icon))
                    .setImageDrawable(getItem(position).getIcon());
            ((TextView) view.findViewById(ResourceIds.IdRes.plugin_name)).setText(getItem(
                    position).getTitle());
            return view;
        }
    }
}
