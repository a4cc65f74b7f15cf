/*
 * Makes an actor turn to face the first hero along x and, in state 0, picks its animation from its
 * facing.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;

public final class FacingActor extends Actor {

    /**
     * Only state 0 has a row; directions 0 to 3 map to animations 0, 0, 1 and 2.
     */
    private static short[][] facingTable = {
        {0, 0, 1, 2}
    };

    public final void saveState(DataOutputStream os) {

    }

    public final void restoreState(DataInputStream ds) {

    }

    public final void updateAi() {
        // プレイヤーの方を向く

        if (params[6] == 27) {
            // Switches between animations 3 and 4 so that the actor faces the first hero along x.
            if (params[7] == 3 && World.heroes[0].params[8] < params[8]) {
                params[7] = 4;
            }

            if (params[7] == 4 && World.heroes[0].params[8] > params[8]) {
                params[7] = 3;
            }
        }
    }

    public final void loadState()
    {
        vars = new int[3];
        // vars[2] is the per-step distance that TriggerZone.canPass reads from any actor.
        vars[2] = 6;
    }
    public final void updateAnimation()
    {
        switch (params[3])
        {
            default:
                break;
            case 0:

                super.setAnimation(facingTable[params[3]][params[15]]);
                break;
        }
    }
}
