/*
 * Shared by the in-game panels. Each page shows what the game sends it and offers the calls of
 * its bridge, which SAMP adds to the page; SAMP filters what the page sends.
 */
var Panel = {
  /** Shows the game's message, given as an object or as a JSON string; returns the object. */
  show: function (data) {
    if (typeof data === 'string') data = JSON.parse(data);
    document.getElementById('data').textContent = JSON.stringify(data, null, 2);
    return data;
  },
  value: function (id) {
    return document.getElementById(id).value;
  },
  number: function (id) {
    return Number(document.getElementById(id).value);
  },
  /** Fills the select with id with the ops that the page's bridge takes. */
  ops: function (id, ops) {
    var select = document.getElementById(id);
    ops.forEach(function (op) {
      var option = document.createElement('option');
      option.textContent = op;
      select.appendChild(option);
    });
  }
};

// Text fields raise the game's keyboard over the panel where the page has the GalaxyIme bridge.
document.addEventListener('focusin', function (event) {
  if (event.target.tagName === 'INPUT' && window.GalaxyIme) GalaxyIme.show();
});
document.addEventListener('focusout', function (event) {
  if (event.target.tagName === 'INPUT' && window.GalaxyIme) GalaxyIme.hide();
});
