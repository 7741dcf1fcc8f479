/*
 * Shows one tutorial step chosen by the message passed to newInstance; fragment_1 to fragment_5
 * select the step layouts and any other value keeps the generic tutorial layout. Only the fifth
 * step relabels its register button, asking the host TutorialActivity whether the tutorial was
 * opened from registration: if so it reads sign up, otherwise begin.
 */
package com.melrinex;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

/**
 * Fragment для отрисовки шагов обучения.
 */
public class TutorialFragment extends Fragment {
        public static final TutorialFragment newInstance(String message)
        {
            TutorialFragment fragment = new TutorialFragment();
            Bundle args = new Bundle(1);
            // Kept in the arguments so the step survives the fragment being recreated;
            // onCreateView reads it back under the same key.
            args.putString("EXTRAMESSAGE", message);
            fragment.setArguments(args);
            return fragment;
        }

        @Override
        public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
            // The fragment must be created through newInstance so this argument is present.
            final String message = getArguments().getString("EXTRAMESSAGE");
            int layout = R.layout.tutorial_fragment;
            boolean toRegister = false;
            if (message.equals("fragment_1")) {
                layout = R.layout.tutorial_fragment_step1;
            } else if (message.equals("fragment_2")) {
                layout = R.layout.tutorial_fragment_step2;
            } else if (message.equals("fragment_3")) {
                layout = R.layout.tutorial_fragment_step3;
            } else if (message.equals("fragment_4")) {
                layout = R.layout.tutorial_fragment_step4;
            } else if (message.equals("fragment_5")) {
                layout = R.layout.tutorial_fragment_step5;
                toRegister = true;
            }

            View rootView = inflater.inflate(
                    layout, container, false);
            if(toRegister) {
                // The cast requires the fragment to be hosted by TutorialActivity.
                TutorialActivity tutorialActivity = (TutorialActivity) getActivity();
                boolean isOpenedFromRegister = tutorialActivity.isOpenedFromRegister();
                int labelRes = R.string.tutorial_begin;
                if(isOpenedFromRegister) {
                    labelRes = R.string.tutorial_sign_up;
                }
                Button registerBtn = (Button) rootView.findViewById(R.id.tutorialRegisterButton);
                registerBtn.setText(labelRes);
            }
            return rootView;
        }

    }
