/*
 * Keeps the remembered login accounts as an in-memory list backed by preferences read and written
 * through EGFileUtils. The single instance loads the list once, and each method that changes it
 * rewrites the store through save(). Position 0 of mAccounts is the default account, and
 * setDefault and addDefault move or insert entries there. Entries are stored under per-index keys
 * plus a count, so load and save must agree on that layout.
 */
package com.rensara.sdk.mgr;

import android.content.Context;

import com.rensara.sdk.api.EGSDKImpl;
import com.rensara.utils.EGFileUtils;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class AccountMgr
{
    private static AccountMgr mInstance = null;

    /**
     * Creates the instance and runs load() only on the first call, so later calls share the same
     * list; load reads through whatever context EGSDKImpl holds at that moment.
     */
    public static AccountMgr getInstance()
    {
        if (mInstance == null)
        {
            mInstance = new AccountMgr();
            mInstance.load();
        }

        return mInstance;
    }

    public static Context getContext()
    {
        return EGSDKImpl.getInstance().getContext();
    }

    public List<Account> mAccounts;

    private void load()
    {
        Context context = getContext();
        // The count written by the last save() bounds the loop; with no stored count the default 0
        // gives an empty list.
        int cnt = EGFileUtils.readInt(context, EGFileUtils.EG_ACC_CURSOR, 0);
        mAccounts = new ArrayList<Account>();

        for (int i = 0; i < cnt; i++)
        {
            String eg_account = EGFileUtils.readString(context, EGFileUtils.EG_SDK_LOGIN_NAME + i);
            String eg_oldPwd = EGFileUtils.readString(context, EGFileUtils.EG_SDK_LOGIN_OLDPWD + i);
            String eg_newPwd = EGFileUtils.readString(context, EGFileUtils.EG_SDK_LOGIN_NEWPWD + i);
            String eg_type = EGFileUtils.readString(context, EGFileUtils.EG_ACC_LOGIN_TYPE + i);

            // Slots with a null or empty name are dropped, so the list can hold fewer entries than
            // the stored count.
            if (eg_account == null || eg_account.length() < 1)
            {
                continue;
            }

            Account acc = new Account(eg_account, eg_oldPwd, eg_newPwd, eg_type);
            mAccounts.add(acc);
        }
    }

    public void save()
    {
        Context context = getContext();
        if (mAccounts == null)
        {
            EGFileUtils.clearPrefs(context);
        }
        else
        {
            // savedCnt counts only written entries, so [a, "", b] is stored as slots 0=a and 1=b
            // with a count of 2; slots past the count are left as they were, and load never reads
            // them.
            int savedCnt = 0;
            for (int i = 0; i < mAccounts.size(); i++)
            {
                if (mAccounts.get(i).account == null || mAccounts.get(i).account.length() < 1)
                {
                    continue;
                }
                // stored entries are kept contiguous so that load() can read them back by index
                EGFileUtils.saveString(context, EGFileUtils.EG_SDK_LOGIN_NAME + savedCnt, mAccounts.get(i).account);
                EGFileUtils.saveString(context, EGFileUtils.EG_SDK_LOGIN_OLDPWD + savedCnt, mAccounts.get(i).old_pwd);
                EGFileUtils.saveString(context, EGFileUtils.EG_SDK_LOGIN_NEWPWD + savedCnt, mAccounts.get(i).new_pwd);
                EGFileUtils.saveString(context, EGFileUtils.EG_ACC_LOGIN_TYPE + savedCnt, mAccounts.get(i).type);
                savedCnt++;
            }
            EGFileUtils.saveInt(context, EGFileUtils.EG_ACC_CURSOR, savedCnt);
        }
    }

    public Account getDefault()
    {
        return mAccounts.size() <= 0 ? null : mAccounts.get(0);
    }

    public void setDefault(int index)
    {
        // Index 0 is already the default and out-of-range indexes are ignored; for [a, b, c],
        // setDefault(2) gives [c, a, b] and saves.
        if (index > 0 && index < mAccounts.size())
        {
            Account acc = mAccounts.get(index);
            mAccounts.remove(index);
            mAccounts.add(0, acc);
            save();
        }
    }

    public void delDefaultPwd()
    {
        Account defaultAccount = getDefault();
        // Only the two password strings are cleared; the name and type stay, so the account
        // remains the default.
        defaultAccount.new_pwd = "";
        defaultAccount.old_pwd = "";
        save();
    }

    public void addDefault(Account account)
    {
        // Every entry with the same name is removed before the new one goes to the front, so names
        // stay unique: adding b to [a, b, c] gives [b, a, c].
        if (mAccounts.size() > 0 && mAccounts.get(0).account != null && account.account != null && mAccounts.get(0).account.contentEquals(account.account))
        {
            mAccounts.remove(0);
        }
        Iterator<Account> iterator = mAccounts.iterator();
        while (iterator.hasNext())
        {
            Account acc = iterator.next();
            if (acc != null && acc.account != null && acc.account.contentEquals(account.account))
            {
                iterator.remove();
            }
        }
        mAccounts.add(0, account);
        save();
    }

    public void removeAt(int index)
    {
        if (mAccounts != null && index < mAccounts.size())
        {
            mAccounts.remove(index);
            save();
        }
    }

    public Account getAt(int index)
    {
        // Returns null only for a null or empty list; any other index goes straight to List.get.
        return mAccounts != null && mAccounts.size() > 0 ? mAccounts.get(index) : null;
    }

    public int getAccCnt()
    {
        return mAccounts.size();
    }

    public Account getByName(String account)
    {
        if (mAccounts != null && account != null)
        {
            for (Account acc : mAccounts)
            {
                if (acc != null && acc.account != null && acc.account.contentEquals(account))
                {
                    return acc;
                }
            }
        }
        return null;
    }

    /**
     * One remembered login whose four strings are stored under the same index; the no-argument
     * constructor leaves the name null, and save() skips such an entry.
     */
    public static class Account
    {
        public String account;
        public String old_pwd;
        public String new_pwd;
        public String type;//帐号类型

        public Account(String account, String old_pwd, String new_pwd, String type)
        {
            this.account = account;
            this.old_pwd = old_pwd;
            this.new_pwd = new_pwd;
            this.type = type;
        }

        public Account()
        {
            this.account = null;
            this.old_pwd = null;
            this.new_pwd = null;
            this.type = null;
        }
    }
}
