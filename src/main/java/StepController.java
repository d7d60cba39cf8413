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
	 * The dialog images are reloaded and the step's text is loaded before each card phase is
	 * entered. Steps outside 1..5 get only this reset.
	 */
	void applyStep() {
		game.zoneView.clearImages();
		game.zoneView.loadImages();
		game.zoneView.showMessage(3);
		switch (step) {
		case 1:
			game.cardView.begin();
			break;
		case 2:
			game.cardView.resetSelection();
			game.cardView.setMode(3);
			break;
		case 3:
			game.cardView.setMode(6);
			break;
		case 4:
			game.cardView.setMode(5);
			break;
		case 5:
			game.cardView.setMode(4);
			break;
		}
	}

	void finishStep() {
		switch (step) {
		case 1:
			game.cardView.draw();
			break;
		case 2:
			game.cardView.draw();
			break;
		case 3:
			game.cardView.draw();
			break;
		case 4:
			game.cardView.draw();
			break;
		case 5:
			// Step 5 draws the field menu only while the dialog is on its first line. Otherwise it
			// does nothing.
			if (game.zoneView.getCurrentLine() == 0) {
				game.cardView.draw();
			}
			break;
		}
	}
}
