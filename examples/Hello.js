// A short app: a text and a button; pressing the button changes the text and shows a toast.
function OnStart() {
    var lay = app.createLayout("linear", "VCenter,FillXY");
    txt = app.createTextView("Hello", 0.8, 0.1, "");
    lay.addView(txt);
    var btn = app.createButton("Press me", 0.4, 0.1, "");
    btn.setClickScript(function () {
        txt.setText("Pressed");
        app.showToast("Hello from the script", "short");
    });
    lay.addView(btn);
    app.addToDrawer(lay, "");
}
