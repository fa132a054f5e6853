package timing.transform;

/**
 * How one obsrow's framelist is cloned: its AEC flips and its no-move handling.
 */
public class TransformOptsStruct {
	public boolean changeNoMoves = false;
	public boolean noMove121 = false;
	public boolean flipFuvAEC;
	public boolean flipNuvAEC = false;

	public TransformOptsStruct(AECFlipStruct aec) {
		flipFuvAEC = aec.flipFuvAEC;
	}
}
