// The JS API library: the app object, the object map and the bridge to ChromeClient.
// Each call is prompt(target, name + "\n" + JSON arguments); the answer is JSON.
var _map = {}, _cbs = [], _cls = {};

function _arg(v) {
    if (v === undefined) return {_u: 1};
    if (typeof v == 'function') {
        var i = _cbs.indexOf(v);
        if (i < 0) i = _cbs.push(v) - 1;
        return {_f: '_cbs[' + i + ']'};
    }
    if (v !== null && typeof v == 'object' && v._id !== undefined) return {_o: v._id};
    return v;
}

function _bridge(id, name, args) {
    var a = [];
    for (var i = 0; i < args.length; i++) a.push(_arg(args[i]));
    return _reply(prompt(id, name + '\n' + JSON.stringify(a)));
}

function _method(name) {
    return function () { return _bridge(this._id, name, arguments); };
}

function _reply(text) {
    var r = JSON.parse(text);
    if (r.e !== undefined) throw new Error(r.e);
    if (r.o === undefined) return r.v;
    if (!_cls[r.c]) {
        var p = {};
        (r.m || JSON.parse(prompt(r.o, '_Wrap')).m).forEach(function (n) { p[n] = _method(n); });
        p._set = function (field, value) { _bridge(this._id, '_set', [field, value]); };
        p._get = function (field) { return _bridge(this._id, '_get', [field]); };
        _cls[r.c] = p;
    }
    var o = Object.create(_cls[r.c]);
    o._id = r.o;
    _map[r.o] = o;
    return o;
}

function _Call(id, fn, args) { return fn.apply(_map[id], args); }

function atob2(s) { return decodeURIComponent(escape(atob(s))); }

var app = _reply(prompt('#', '_Wrap'));
