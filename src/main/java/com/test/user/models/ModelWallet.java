package com.test.user.models;

import java.util.List;

/**
 * Reply of WALLET_BALANCE (/api/user/wallet/transaction): the balance, one page of transactions,
 * newest first, and the next page's URL ("" on the last page).
 */
public class ModelWallet {

    private String wallet_balance;
    private List<DataBean> data;
    private String next_page_url;

    public String getWallet_balance() {
        return wallet_balance;
    }

    public List<DataBean> getData() {
        return data;
    }

    public String getNext_page_url() {
        return next_page_url;
    }

    public static class DataBean {

        private String amount;
        private String narration;
        private String date;

        public String getAmount() {
            return amount;
        }

        public String getNarration() {
            return narration;
        }

        public String getDate() {
            return date;
        }
    }
}
