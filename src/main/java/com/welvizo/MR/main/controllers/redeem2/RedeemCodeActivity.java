package com.welvizo.MR.main.controllers.redeem2;

import android.app.FragmentManager;
import android.os.Bundle;
import android.view.MenuItem;

import com.mrendering.unikron.android.R;
import com.welvizo.MR.AuthGuardActivity;

/**
 * Hosts the redeem fragment. A link in the launching intent prefills the code.
 */
public class RedeemCodeActivity extends AuthGuardActivity {
    private static final String TAG = RedeemCodeActivity.class.getSimpleName();
    private static final String FRAGMENT_TAG = TAG + "-RF";

    private RedeemFragment fragment; // Фрагмент погашения кода

    // region ////////////////////////////// <Жизненный цикл Activity> ////////////////////////////

    /**
     * Создание активити погашения кода
     *
     * @param savedInstanceState сохранённое состояние
     */
    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_redeem);
        // The result stays cancelled unless the result dialog's OK sets RESULT_OK.
        setResult(RESULT_CANCELED);

        FragmentManager mgr = getFragmentManager();

        // After recreation the retained fragment is found by tag, so a new one is created only on
        // first start.
        fragment = (RedeemFragment) mgr.findFragmentByTag(FRAGMENT_TAG);
        if (fragment == null) {
            fragment = new RedeemFragment();    // создаём фрагмент ввода кода активации
            mgr.beginTransaction().add(R.id.container, fragment, FRAGMENT_TAG).commit();
        }

        if (getIntent() != null && getIntent().getData() != null) { // если есть ссылка
            // Set before the fragment builds its view. The fragment reads the "ref" parameter from
            // it only once.
            fragment.uri = getIntent().getData();   // передаём ссылку фрагменту
        }
    }

    // endregion ////////////////////////////// </Жизненный цикл Activity> ///////////////////////
    // region ////////////////////////////// <Выбор элементов меню> ///////////////////////////////////

    /**
     * Обработчик выбора элемента меню
     *
     * @param item выбранный элемент меню
     * @return результат обработки
     */
    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        switch (item.getItemId()) {
            // The Up arrow just finishes, leaving the cancelled result.
            case android.R.id.home: // обработчик выбора иконки
                finish();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    // endregion //////////////////////////////// </Выбор элементов меню> ////////////////////////
}
