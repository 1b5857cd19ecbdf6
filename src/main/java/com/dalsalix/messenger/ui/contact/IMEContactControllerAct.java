package com.dalsalix.messenger.ui.contact;

import android.os.Bundle;

import com.dalsalix.messenger.ui.BaseFragmentAct;

import unnamed.ResourceIds;

/**
 * Activity that only hosts an IMEContactController inside layout_contact_act.
 */
public class IMEContactControllerAct extends BaseFragmentAct {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(ResourceIds.LayoutRes.act_contact);
        if (savedInstanceState == null) {
            addContactFragment();
        }
    }

    private void addContactFragment() {
        IMEContactController imeContactController = new IMEContactController();
        // A new fragment is added only on first creation; after recreation the restored one is kept.
        getSupportFragmentManager().beginTransaction().add(ResourceIds.IdRes.layout_contact_act,
                imeContactController).commit();
    }

}
