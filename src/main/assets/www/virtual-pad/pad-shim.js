// Injected by PadRelay into the game page, after each load and again when a push finds it missing.
// Each relayed pad frame, e.g. {"up":1,"a":0}, becomes the key events that the game reads: a button
// pressed in a frame gets its keydown, one released (or left out) its keyup.
(function () {
  if (window.__cmgVirtualPadPush) return;
  var keys = { up: 'ArrowUp', down: 'ArrowDown', left: 'ArrowLeft', right: 'ArrowRight', a: 'z', b: 'x' };
  var held = {};
  window.__cmgVirtualPadPush = function (message) {
    var frame;
    try { frame = JSON.parse(message); } catch (e) { return; }
    if (!frame || typeof frame !== 'object') return;
    Object.keys(keys).forEach(function (name) {
      var down = !!frame[name];
      if (down === !!held[name]) return;
      held[name] = down;
      document.dispatchEvent(new KeyboardEvent(down ? 'keydown' : 'keyup', { key: keys[name], bubbles: true }));
    });
  };
})();
