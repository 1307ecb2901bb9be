# Stage 20: campaign 3, level 6.
# Format: see unnamed.MapLoader.
size 12 20
theme 17
gold 390
keep 4 7
midrow 10
row ############
row ############
row ############
row ############
row ############
row ############
row ############
row ............
row ............
row ............
row ............
row ............
row ............
row ............
row ............
row ............
row ............
row ............
row ............
row ............
path 12 19 -4 0 0 -4 -4 0 0 -4 4 0 0 -4
path 3 20 0 -3 5 0 0 -10
prop 0 12 70
prop 10 11 74
prop 5 12 73
prop 10 15 79
prop 0 18 71
prop 10 8 76
wave 0 4 30
wave 3 3 36
wave 1 5 24
wave 5 2 30
wave 2 5 36
wave 6 2 30
wave 0 7 30
wave 3 6 36
wave 1 8 24
wave 5 4 30
wave 7 1 60
wave 8 1 60
