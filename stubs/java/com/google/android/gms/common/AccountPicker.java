package com.google.android.gms.common;

import android.accounts.Account;
import android.content.Intent;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for Google Play services' AccountPicker: no account chooser is shown by Play services.
 * The intent asks the host for an account of the allowed types; the host answers with the chosen
 * name under AccountManager.KEY_ACCOUNT_NAME in the result.
 */
public final class AccountPicker {

    static final String ACTION_CHOOSE_ACCOUNT = "com.google.android.gms.common.account.CHOOSE_ACCOUNT";
    static final String EXTRA_ALLOWABLE_ACCOUNT_TYPES = "allowableAccountTypes";

    /** Only the allowed account types are carried; the other arguments have no effect here. */
    public static Intent newChooseAccountIntent(Account selectedAccount, ArrayList<Account> allowableAccounts,
            String[] allowableAccountTypes, boolean alwaysPromptForAccount, String descriptionOverrideText,
            String addAccountAuthTokenType, String[] addAccountRequiredFeatures, Bundle addAccountOptions) {
        Intent intent = new Intent(ACTION_CHOOSE_ACCOUNT);
        intent.putExtra(EXTRA_ALLOWABLE_ACCOUNT_TYPES, allowableAccountTypes);
        return intent;
    }

    public static Intent newChooseAccountIntent(AccountChooserOptions options) {
        return newChooseAccountIntent(null, null, options.allowableAccountTypes, false, null, null, null, null);
    }

    public static class AccountChooserOptions {
        private String[] allowableAccountTypes;

        public static class Builder {
            private final AccountChooserOptions options = new AccountChooserOptions();

            public Builder setAllowableAccountsTypes(List<String> allowableAccountTypes) {
                options.allowableAccountTypes = allowableAccountTypes.toArray(new String[0]);
                return this;
            }

            public AccountChooserOptions build() {
                return options;
            }
        }
    }
}
