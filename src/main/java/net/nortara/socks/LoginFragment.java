package net.nortara.socks;

import android.app.Activity;
import android.app.Fragment;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.TextView;

/**
 * The activation screen: a code field, submit, a link to get a code and a language choice.
 */
public class LoginFragment extends Fragment {
    static final String[] LANGUAGES = {"en", "pt", "hi", "ar"};
    private static final int[] LANGUAGE_BUTTONS = {R.id.LanguageEn, R.id.LanguagePt, R.id.LanguageHi, R.id.LanguageAr};

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Activity activity = getActivity();
        View view = inflater.inflate(R.layout.login, container, false);
        LoginPageStyle.apply(activity, view);

        EditText key = view.findViewById(R.id.keynumberfield);
        Button submit = view.findViewById(R.id.SubmitLoginButton);
        TextView error = view.findViewById(R.id.ErrorField);
        TextView user = view.findViewById(R.id.UserIdField);
        submit.setOnClickListener(v -> {
            String code = key.getText().toString();
            String invalid = ZixFix.validateCode(code);
            error.setText(invalid == null ? "" : invalid);
            if (invalid != null) return;
            submit.setEnabled(false);
            AuthManager.verify(activity, code, result -> activity.runOnUiThread(() -> {
                if (!isAdded()) return;
                submit.setEnabled(true);
                user.setText("ID: " + AuthManager.registeredUserId(activity));
                if (result.valid) {
                    ((MainActivity) activity).showMainAfterVerified("تم تفعيل الكود بنجاح."
                            + (result.expiresAt.isEmpty() ? "" : "\nينتهي في: " + result.expiresAt));
                } else {
                    error.setText(ZixFix.loginError(result.httpCode, result.status, result.message));
                }
            }));
        });

        view.findViewById(R.id.BuyCodesButton).setOnClickListener(v -> {
            try {
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(MainActivity.UPDATE_CHANNEL_URL)));
            } catch (Exception ignored) {
            }
        });

        RadioGroup languages = view.findViewById(R.id.LanguageChoice);
        String current = LoginPageStyle.language(activity);
        for (int i = 0; i < LANGUAGES.length; i++) {
            if (LANGUAGES[i].equals(current)) languages.check(LANGUAGE_BUTTONS[i]);
        }
        languages.setOnCheckedChangeListener((group, checkedId) -> {
            for (int i = 0; i < LANGUAGES.length; i++) {
                if (LANGUAGE_BUTTONS[i] != checkedId) continue;
                activity.getSharedPreferences("zix_native", Activity.MODE_PRIVATE).edit().putString("language", LANGUAGES[i]).apply();
                LoginPageStyle.refresh(view, LANGUAGES[i]);
            }
        });
        return view;
    }
}
