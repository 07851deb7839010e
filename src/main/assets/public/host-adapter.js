// Host adapter: GameActivity puts it at the top of the game's entry page.
(function () {
  var bytes = atob('__VENO_INITIAL__');
  var initial = JSON.parse(new TextDecoder().decode(Uint8Array.from(bytes, function (c) { return c.charCodeAt(0); })));
  var pending = {}, next = 0;
  // The host answers a call with {reply, result} or {reply, error}, and sends {event, detail}.
  VenoNative.onmessage = function (message) {
    var data = JSON.parse(message.data);
    if (data.event) return window.dispatchEvent(new CustomEvent(data.event, {detail: data.detail}));
    var call = pending[data.reply];
    if (!call) return;
    delete pending[data.reply];
    if ('error' in data) call.reject(new Error(data.error)); else call.resolve(data.result);
  };
  window.Veno = {
    id: initial.id, version: initial.version, lang: initial.lang, sound: initial.sound, sdkPath: initial.sdkPath,
    call: function (method, payload) {
      return new Promise(function (resolve, reject) {
        var id = String(++next);
        pending[id] = {resolve: resolve, reject: reject};
        VenoNative.postMessage(JSON.stringify({id: id, method: method, payload: payload || {}}));
      });
    }
  };
})();
