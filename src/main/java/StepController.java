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
		game.dialogView.clearImages();
		game.dialogView.loadImages();
		game.dialogView.showMessage(3);
		switch (step) {
		case 1:
			game.battlePopup.begin();
			break;
		case 2:
			game.battlePopup.resetSelection();
			game.battlePopup.setMode(3);
			break;
		case 3:
			game.battlePopup.setMode(6);
			break;
		case 4:
			game.battlePopup.setMode(5);
			break;
		case 5:
			game.battlePopup.setMode(4);
			break;
		}
	}

	void finishStep() {
		switch (step) {
		case 1:
			game.battlePopup.draw();
			break;
		case 2:
			game.battlePopup.draw();
			break;
		case 3:
			game.battlePopup.draw();
			break;
		case 4:
			game.battlePopup.draw();
			break;
		case 5:
			// Step 5 draws the field menu only while the dialog is on its first line. Otherwise it
			// does nothing.
			if (game.dialogView.getCurrentLine() == 0) {
				game.battlePopup.draw();
			}
			break;
		}
	}
}
