/*
 * Shows the create-school screen by setting its layout in onCreate; the activity adds no other
 * behaviour.
 */
package com.dalsalix.messenger.ui.group.grade;

import android.os.Bundle;

import com.dalsalix.messenger.ui.BaseAct;

import unnamed.ResourceIds;

public class CreateSchoolAct extends BaseAct {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(ResourceIds.layout.act_create_school);
    }
}
