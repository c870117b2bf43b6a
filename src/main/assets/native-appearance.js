// Keeps the page clear of the app's insets and tells the app whether the page is light or dark
// behind the status bar: "dark" asks for dark status icons (a light page), "light" for light ones.
// Its value is the script's result; a later change is reported through prompt().
(function () {
  if (location.origin !== 'https://staging.appnova.example') return undefined;
  var insets = window.__prisatoNativeInsets;
  // insets are device pixels; one CSS pixel is width / innerWidth of them.
  var scale = insets.width > 0 && window.innerWidth > 0 ? insets.width / window.innerWidth : 1;
  var style = document.documentElement.style;
  style.boxSizing = 'border-box';
  style.paddingTop = insets.top / scale + 'px';
  style.paddingLeft = insets.left / scale + 'px';
  style.paddingRight = insets.right / scale + 'px';

  function background(element) {
    var color = element && getComputedStyle(element).backgroundColor;
    var rgb = color && color.match(/[\d.]+/g);
    return rgb && rgb.length >= 3 && (rgb.length < 4 || +rgb[3] > 0) ? rgb : null;
  }

  function tone() {
    // The first painted background behind the top edge; the canvas shows body's, then white.
    var elements = [];
    var element = document.elementFromPoint(window.innerWidth / 2, 0);
    for (; element; element = element.parentElement) elements.push(element);
    elements.push(document.body);
    var rgb = [255, 255, 255];
    for (var i = 0; i < elements.length; i++) {
      var found = background(elements[i]);
      if (found) {
        rgb = found;
        break;
      }
    }
    return 0.299 * rgb[0] + 0.587 * rgb[1] + 0.114 * rgb[2] >= 128 ? 'dark' : 'light';
  }

  // A new run replaces the observer of an earlier one.
  if (window.__prisatoAppearanceObserver) window.__prisatoAppearanceObserver.disconnect();
  var reported = tone();
  var observer = new MutationObserver(function () {
    var current = tone();
    if (current === reported) return;
    reported = current;
    var now = window.__prisatoNativeInsets;
    prompt('prisato-appearance:' + now.page + ':' + now.revision + ':' + current);
  });
  observer.observe(document.documentElement, {attributes: true, childList: true, subtree: true});
  window.__prisatoAppearanceObserver = observer;
  return reported;
})();
