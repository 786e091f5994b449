/*
 * Maps a numeric screen code to a newly created fragment, building a fresh instance on every call.
 * Codes 101–103 and 1103–1105 give login and binding-tip fragments. Codes 2101–2105 give payment
 * fragments, and 2106 and 2107 give the login binding fragments. Any other code returns null, so
 * callers must check the result before adding it.
 */
package com.rensara.sdk.mgr;

import com.rensara.sdk.fragment.BaseFragment;
import com.rensara.sdk.fragment.LoginBandAllFragment;
import com.rensara.sdk.fragment.LoginBandTipsFragment;
import com.rensara.sdk.fragment.LoginBandingEGAccountFragment;
import com.rensara.sdk.fragment.LoginBandingEmailFragment;
import com.rensara.sdk.fragment.LoginEntryNewFragment;
import com.rensara.sdk.fragment.LoginFindPwdByEmailFragment;
import com.rensara.sdk.fragment.LoginNewLoginFragment;
import com.rensara.sdk.fragment.LoginRegNewFragment;
import com.rensara.sdk.fragment.PayBandingEGAccountFragment;
import com.rensara.sdk.fragment.PayBandingSucceseFragment;
import com.rensara.sdk.fragment.PayChoosePaymentFragment;
import com.rensara.sdk.fragment.PayEGPointInputPwdFragment;
import com.rensara.sdk.fragment.PayRechargeEGPointNewFragment;

public class FragmentFactory {

    /**
     * type is matched exactly with no ranges; for example, 2102 yields a
     * PayEGPointInputPwdFragment, while 104 or 2108 fall through and leave fragment null.
     */
    public static BaseFragment createNewFragment(int type) {

        BaseFragment fragment = null;
        switch (type) {
            case 101:
                fragment = new LoginEntryNewFragment();
                break;
            case 102:
                fragment = new LoginNewLoginFragment();
                break;
            case 103:
                fragment = new LoginRegNewFragment();
                break;
            case 1103:
                fragment = new LoginFindPwdByEmailFragment();
                break;
            case 1104:
                fragment = new LoginBandTipsFragment();
                break;
            case 1105:
                fragment = new LoginBandAllFragment();
                break;
            case 2101:
                fragment = new PayChoosePaymentFragment();
                break;
            case 2102:
                fragment = new PayEGPointInputPwdFragment();
                break;
            case 2103:
                fragment = new PayBandingSucceseFragment();
                break;
            case 2104:
                fragment = new PayRechargeEGPointNewFragment();
                break;
            case 2105:
                fragment = new PayBandingEGAccountFragment();
                break;

            case 2106:
                fragment = new LoginBandingEGAccountFragment();
                break;

            case 2107:
                fragment = new LoginBandingEmailFragment();
                break;
        }

        return fragment;
    }


}
