// Stand-in for cardview's CardViewImpl interface (the card operations), as unnamed.CardViewImpl names it.
package unnamed;

public interface CardViewOperations {
    float getRadius(CardDelegate delegate);

    float getShadowSize(CardDelegate delegate);

    void updatePadding(CardDelegate delegate);

    void setElevation(CardDelegate delegate, float elevation);
}
