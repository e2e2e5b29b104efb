/*
 * Holds the shared logic of every question screen and the static navigation that chains the
 * screens. showFirstGameQuestion starts with an empty results list. Each screen reads the game,
 * the question, the readonly flag and that list from its arguments. The subclass builds its answer
 * views in setQuestion. Pressing "next" appends this question's Result entries and calls
 * showNextGameQuestion. That call opens either the next question fragment, chosen by typeId, or
 * GameCompletedFragment, carrying the list onward. In readonly mode nothing is recorded, and an
 * answer shows as selected exactly when it is a right answer.
 */
package com.brilavio.captaintortue.fragments.games;

import android.app.Service;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.brilavio.captaintortue.R;
import com.brilavio.captaintortue.activity.MainActivity;
import com.brilavio.captaintortue.helpers.DbHelper;
import com.brilavio.captaintortue.misc.Constants;
import com.brilavio.captaintortue.model.objects.games.Answer;
import com.brilavio.captaintortue.model.objects.games.Game;
import com.brilavio.captaintortue.model.objects.games.Question;
import com.brilavio.captaintortue.model.objects.games.Result;

import java.util.ArrayList;
import java.util.List;

public abstract class GameQuestionBaseFragment extends Fragment {

    protected MainActivity activity;

    protected LayoutInflater inflater;
    protected Game game;
    protected Question question;
    protected String answerText;
    protected List<Answer> answers;
    protected boolean readonly;

    protected TextView title;
    protected TextView description;

    /**
     * Answer ids in the order they were tapped; an id's position in this list becomes its 1-based
     * rank in the results and on screen.
     */
    protected ArrayList<Integer> selected = new ArrayList<Integer>();

    private ArrayList<Result> results;

    /**
     * Subclasses call this from their own onCreateView with their layout. The layout must contain
     * question_next, question_title, question_description and btn_back. setQuestion runs only
     * after the title and description views are found.
     */
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState, int resourceId) {
        View view = inflater.inflate(resourceId, container, false);

        activity = (MainActivity) getActivity();

        // The system inflater is kept for subclasses, which use it to inflate answer views.
        this.inflater = (LayoutInflater) activity.getSystemService(Service.LAYOUT_INFLATER_SERVICE);

        this.game = Game.getList(DbHelper.getByParameter("games", "id",
                Integer.toString(getArguments().getInt("game_id")))).get(0);

        this.question = Question.getList(DbHelper.getByParameter("questions", "id",
                Integer.toString(getArguments().getInt("question_id")))).get(0);

        this.readonly = getArguments().getBoolean("readonly");

        this.results = getArguments().getParcelableArrayList("results");

        Button next = (Button) view.findViewById(R.id.question_next);
        next.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                GameQuestionBaseFragment.this.nextQuestion();
            }
        });

        title = (TextView) view.findViewById(R.id.question_title);
        description = (TextView) view.findViewById(R.id.question_description);

        setQuestion(view);

        configureBackButton(view);

        return view;
    }

    private void configureBackButton(View view) {
        Button btnBack = (Button) view.findViewById(R.id.btn_back);
        btnBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                activity.onBackPressed();
            }
        });
    }

    protected void setQuestion(View view) {
        // Answers are loaded here, so an override must call super before it reads answers.
        this.answers = Answer.getList(DbHelper.getGameAnswersForQuestion(this.question.id));

        title.setText(this.question.title);
        description.setText(this.question.description);
    }

    protected void nextQuestion() {
        if (!readonly) {
            // An input question yields a single Result with answer id and order both 0, carrying
            // whatever answerText the subclass has set.
            if (this.question.typeId == Question.QUESTION_INPUT) {
                results.add(new Result(game.id, question.id, 0, 0, answerText));
            } else {
                // An empty selection still records one Result with empty text, so every answered
                // question leaves at least one entry. For example, selected [7, 3] gives
                // Result(answer 7, order 1) and Result(answer 3, order 2).
                if (selected.isEmpty()) {
                    results.add(new Result(game.id, question.id, 0, 0, ""));
                } else {
                    for (Integer answerId : this.selected) {
                        // The subclasses add an id only when it is not already selected, so
                        // indexOf finds the id's own position.
                        results.add(new Result(this.game.id, this.question.id, answerId, this.selected.indexOf(answerId) + 1, ""));
                    }
                }
            }
        }

        // Navigation happens in both modes; in readonly mode the list is passed on unchanged.
        GameQuestionBaseFragment.showNextGameQuestion(this.activity, this.game, this.question, results, this.readonly);
    }

    // Answer selection state; in readonly mode the right answers are shown as selected

    protected void answerSelected(Answer answer) {
        if (!readonly) selected.add(answer.id);
    }

    protected void answerUnselected(Answer answer) {
        // indexOf yields an int, so this removes by position, not by value; it is only reached
        // after isAnswerSelected returned true.
        if (!readonly) selected.remove(selected.indexOf(answer.id));
    }

    protected boolean isAnswerSelected(Answer answer) {
        // In readonly mode the stored right answers are shown instead of the user's choice.
        return (!readonly ? selected.contains(answer.id) : answer.isRightAnswer);
    }

    protected boolean questionIsSorted() {
        // isSorted is stored as an int and compared with the constant that stands for true.
        return this.question.isSorted == Constants.BOOLEAN_TRUE_TO_INT;
    }

    protected int maxNumberAnswers() {
        return this.question.maxNumAnswers;
    }

    //
    // Static functions
    //

    public static void showFirstGameQuestion(MainActivity activity, Game game, boolean readonly) {
        ArrayList<Result> results = new ArrayList<Result>();

        List<Question> questions = Question.getList(DbHelper.getFirstGameQuestion(game.id));

        // With no questions, or when the game is completed and has answer text to show, this jumps
        // straight to the end screen; otherwise the first question opens.
        if (!questions.isEmpty() && !(DbHelper.isGameCompleted(game.id) && game.showAnswerText)) {
            GameQuestionBaseFragment.showGameQuestion(activity, game, questions.get(0), results, readonly, true);
        } else {
            GameQuestionBaseFragment.showGameResult(activity, game, results, readonly, true);
        }
    }

    public static void showNextGameQuestion(MainActivity activity, Game game, Question previous, ArrayList<Result> results, boolean readonly) {
        // The next question is looked up from the previous question's id and questionNumber.
        List<Question> questions = Question.getList(DbHelper.getNextGameQuestion(game.id, previous.id, previous.questionNumber));

        if (questions.isEmpty()) {
            GameQuestionBaseFragment.showGameResult(activity, game, results, readonly, false);
        } else {
            GameQuestionBaseFragment.showGameQuestion(activity, game, questions.get(0), results, readonly, false);
        }
    }

    private static void showGameQuestion(MainActivity activity, Game game, Question question, ArrayList<Result> results, boolean readonly, boolean first) {
        Bundle bundle = new Bundle();

        bundle.putInt("game_id", game.id);
        bundle.putInt("question_id", question.id);

        bundle.putBoolean("readonly", readonly);

        bundle.putParcelableArrayList("results", results);

        Fragment fragment;

        // Any type other than images or input falls back to the text-answer screen.
        switch (question.typeId) {
            case Question.QUESTION_TEXTS:
                fragment = new GameQuestionTextsFragment();
                break;

            case Question.QUESTION_IMAGES:
                fragment = new GameQuestionImagesFragment();
                break;

            case Question.QUESTION_INPUT:
                fragment = new GameQuestionInputFragment();
                break;

            default:
                fragment = new GameQuestionTextsFragment();
                break;
        }

        fragment.setArguments(bundle);

        // The first screen is added on top of the details screen; later screens replace the
        // current one under the same tag.
        if (first) {
            activity.addFragment(fragment, "fragment_game_question");
        } else {
            activity.removeAndAddFragment(fragment, "fragment_game_question");
        }
    }

    private static void showGameResult(MainActivity activity, Game game, ArrayList<Result> results, boolean readonly, boolean first) {
        Bundle bundle = new Bundle();

        bundle.putInt("game_id", game.id);
        bundle.putBoolean("readonly", readonly);

        bundle.putParcelableArrayList("results", results);

        Fragment fragment = new GameCompletedFragment();
        fragment.setArguments(bundle);

        // A readonly game without answer text has no end screen. When this is reached from a
        // question screen, it steps back. When it is reached directly with no questions, nothing
        // is shown.
        if (!game.showAnswerText && readonly) {
            if (!first) {
                activity.onBackPressed();
            }
        } else {
            if (first) {
                activity.addFragment(fragment, "fragment_game_question");
            } else {
                activity.removeAndAddFragment(fragment, "fragment_game_question");
            }
        }
    }
}
