// Line colour the /sysinfo chart reads by name.
window.chartColors = {
  blue: 'rgb(54, 162, 235)'
};
