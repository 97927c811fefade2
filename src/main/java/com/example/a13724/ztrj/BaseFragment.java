/*
 * Base fragment that gives subclasses a loading dialog, created in onCreate from the host activity
 * and dismissed when the fragment is destroyed.
 */
package com.example.a13724.ztrj;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;

import com.example.a13724.ztrj.dialog.Loading_view;

public class BaseFragment extends Fragment {
    Loading_view loadingView;

    @Override
    public void onDestroy() {
        super.onDestroy();
        if(loadingView!=null){
            loadingView.dismiss();
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // getActivity() supplies the host here, so show and hide work only after onCreate.
        loadingView=new Loading_view(getActivity());
    }

    public void hideLoading() {
        loadingView.dismiss();
    }

    public void showLoading() {
        loadingView.show();
    }
}
