package de.raltadex.datenspuren.activities;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;

import de.raltadex.datenspuren.R;
import de.raltadex.datenspuren.database.DbRxJavaManipulator;
import de.raltadex.datenspuren.models.Questionnaire;
import de.raltadex.datenspuren.utils.RxUtil;

import java.util.List;

import rx.android.schedulers.AndroidSchedulers;

import timber.log.Timber;

/**
 * Tells that a questionnaire is due; its button opens the oldest overdue one and marks it completed
 */
public class RecallQuestionnaireActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_recall_questionnaire);
    }

    public void onOpenQuestionnaireClicked(View view) {
        DbRxJavaManipulator.getInstance()
                .getQuestionnairesUncompletedOlderThanOrderedByTimeObservable(System.currentTimeMillis())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(questionnaireList -> openQuestionnaire(questionnaireList), throwable -> RxUtil.generalErrorHandler(throwable));
    }

    private void openQuestionnaire(List<Questionnaire> questionnaireList) {
        if (questionnaireList.size() > 0) {
            Questionnaire questionnaire = questionnaireList.get(0);
            try {
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(questionnaire.getContent())));
            } catch (ActivityNotFoundException e) {
                Timber.e("Error: %s", e.getLocalizedMessage());
            }
            DbRxJavaManipulator.getInstance().updateQuestionnaireObservable(new Questionnaire(questionnaire.getId(),
                    questionnaire.getAppointment(), questionnaire.getContent(), 1))
                    .subscribe(updated -> {}, throwable -> RxUtil.generalErrorHandler(throwable));
        }
        finish();
    }
}
