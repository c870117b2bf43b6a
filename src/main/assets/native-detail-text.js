// Runs on the app's own origin only; the app joins it before native-appearance.js.
(function () {
  if (location.origin !== 'https://staging.appnova.example') return;
})();
