public class StepController {
	GameCanvas game;

	int step;

	public StepController(GameCanvas sender) {
		game = sender;
	}

	int getStep() {
		return step;
	}

	/**
	 * Setting a step always reapplies it, even if n equals the current step.
	 */
	void setStep(int n) {
		step = n;
		applyStep();
	}

	/**
	 * The zone cursor, marks and mode are reset before each card phase is entered. Steps outside
	 * 1..5 get only this reset.
	 */
	void applyStep() {
		game.zoneView.resetCursor();
		game.zoneView.clearMarks();
		game.zoneView.setMode(3);
		switch (step) {
		case 1:
			game.cardView.begin();
			break;
		case 2:
			game.cardView.resetSelection();
			game.cardView.setPhase(3);
			break;
		case 3:
			game.cardView.setPhase(6);
			break;
		case 4:
			game.cardView.setPhase(5);
			break;
		case 5:
			game.cardView.setPhase(4);
			break;
		}
	}

	void finishStep() {
		switch (step) {
		case 1:
			game.cardView.confirmBegin();
			break;
		case 2:
			game.cardView.confirmSelection();
			break;
		case 3:
			game.cardView.confirmPhase();
			break;
		case 4:
			game.cardView.confirmAction();
			break;
		case 5:
			// Step 5 confirms the selection only when no zone marks are left. Otherwise it does
			// nothing.
			if (game.zoneView.countMarked() == 0) {
				game.cardView.confirmSelection();
			}
			break;
		}
	}
}
