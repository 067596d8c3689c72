/*
 * Last page of the start images: its button opens MainActivity and finishes the host activity, so
 * pressing back does not return to the intro pages.
 */
package com.belranor.ling.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.belranor.ling.R;
import com.belranor.ling.activity.main.MainActivity;

/**
 * 首页图片第三页
 */
public class FragmentStartImage3 extends Fragment {

    private TextView tv_submit;

    public FragmentStartImage3() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_start3, container, false);
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The view lookup happens here rather than in onCreateView, because it goes through
        // getView().
        tv_submit = getView().findViewById(R.id.tv_submit);

        tv_submit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(getActivity(), MainActivity.class);
                startActivity(intent);
                // Finishing after startActivity removes the intro activity from the back stack.
                getActivity().finish();
            }
        });
    }

    @Override
    public void onPause() {
        super.onPause();
    }
}
