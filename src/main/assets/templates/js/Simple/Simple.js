function OnStart() {
    var lay = app.createLayout("linear", "VCenter,FillXY");
    lay.addView(app.createTextView("Hello World", 0.8, 0.1, ""));
    app.addToDrawer(lay, "");
}
