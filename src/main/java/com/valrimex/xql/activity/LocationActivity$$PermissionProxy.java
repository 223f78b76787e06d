/*
 * Routes permission results for LocationActivity by request code. Code 2 calls
 * requestSdcardSuccess when granted and requestSdcardFailed when denied, and any other code does
 * nothing.
 */
package com.valrimex.xql.activity;

import com.zhy.m.permission.PermissionProxy;

public class LocationActivity$$PermissionProxy implements PermissionProxy<LocationActivity>
{

    @Override
    public void grant(LocationActivity source, int requestCode)
    {
        switch (requestCode)
        {
            case 2:
                source.requestSdcardSuccess();
                break;
        }
    }

    @Override
    public void denied(LocationActivity source, int requestCode)
    {
        switch (requestCode)
        {
            case 2:
                source.requestSdcardFailed();
                break;
        }
    }

    /**
     * Left empty because needShowRationale returns false for every code.
     */
    @Override
    public void rationale(LocationActivity source, int requestCode)
    {

    }

    @Override
    public boolean needShowRationale(int requestCode)
    {
        // False for every request code, so no rationale step is ever requested.
        return false;
    }
}
