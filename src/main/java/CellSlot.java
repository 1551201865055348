public final class CellSlot
{
  public CellSlot(Label position, Label unusedA, Label image, Label unusedB, Label target, Frame frame  )
  {
    super();
		this.position = new Label(position);
		// copies of the shared labels are made but not kept
		new Label(unusedA);
		this.target = new Label(target);
		new Label(unusedB);
		// spawn copies the image label and image keeps the frame. handleEvent shows spawn and target.
		this.spawn = new Label(image);
		this.image = frame;
  }
  public Label spawn;
  public Label target;
  public Label position;
  public Frame image;
}
